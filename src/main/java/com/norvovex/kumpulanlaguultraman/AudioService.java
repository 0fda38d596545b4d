/*
 * Runs the app's single MediaPlayer and keeps it in step with the playlist the screens choose.
 * Commands arrive through onStartCommand, and a PLAY for another playlist first sends that
 * playlist's load intent. It then waits in a local receiver for the loaded playlist, which is
 * handed over through the static loadedPlaylist. startTrack opens each track and prepares it
 * asynchronously; onPrepared, onCompletion and onError carry on from there, and onCompletion asks
 * the playlist for the next track. Every state change goes through setState, which mirrors it into
 * the playlist, broadcasts it and updates the notification.
 */
package com.norvovex.kumpulanlaguultraman;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one {@link Playlist} with a {@link MediaPlayer}: assets from the playlist's
 * asset folder, remote files (from their cached copy when the cache has one) and live streams.
 * The screens bind it for its state and start it with the play, pause, stop, previous and next
 * actions; it reports every change as a local broadcast and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Sent by name in STATE_CHANGED broadcasts, so renaming a constant changes what receivers get.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Every action, extra and broadcast name shares this prefix; the manager's loaded broadcast is
     * built instead from a prefix carried in the PLAY intent.
     */
    private static final String PREFIX = "com.norvovex.kumpulanlaguultraman.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // The playlist id extra of the PlaylistManagers' broadcasts
    private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    // The cache index the screens select in AudioCacheService
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The same id is used for startForeground, notify and cancel, so the playing and paused
     * notifications replace each other.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the static calls the PlaylistManagers make.
     */
    private static volatile AudioService instance;

    /**
     * The playlist a PlaylistManager loaded last, taken over by a play that waited for it.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Consecutive playback errors; a track that starts playing resets it, and so do the screens.
     */
    public int errorCount;

    /**
     * Each track gets a new player; the callbacks compare their MediaPlayer with this field to
     * ignore a released one.
     */
    private MediaPlayer player;
    /**
     * Set in onPrepared and cleared by releasePlayer; duration, position and seeking work only
     * while it is true.
     */
    private boolean prepared;
    /**
     * Reset for each track in startTrack and set only when the data source is the network uri.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Taken from PLAYER_TYPE on bind and on start; it keeps the last value when the extra is
     * absent and is echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    // A play waiting for its playlist to be loaded (see requestPlaylist)
    private boolean reloadPending;
    /**
     * Copied from the PLAY intent so the receiver can still pick the right track after the load.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    /**
     * At most one load receiver is registered; a newer request unregisters the older one first.
     */
    private BroadcastReceiver loadReceiver;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Tracks whether startForeground is in effect, so a pause calls stopForeground(false) only
     * once.
     */
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // Published for syncPlaybackState, which reads this service's playlist and state from the
        // managers' worker threads.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // An intent without PLAYER_TYPE keeps the previous type; any action other than the
            // five is ignored.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlayRequest(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_PREVIOUS.equals(action)) {
                // PREVIOUS and NEXT move the playlist first, then always reopen its current track
                // from scratch, even when it is the one already loaded; without a playlist nothing
                // happens.
                if (playlist != null) {
                    playlist.previous();
                    startTrack(playlist.getCurrentItem());
                }
            }
            else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    // MANUAL marks a user skip, as opposed to COMPLETED, which onCompletion passes
                    // when a track ends.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    startTrack(playlist.getCurrentItem());
                }
            }
        }
        // The system does not restart the service after killing it; playback resumes only on a new
        // PLAY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released first, so no callback from it arrives while the rest is torn
        // down.
        releasePlayer();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        if (playlist != null) {
            // The playlist's state is set directly rather than through setState, so no broadcast
            // or notification update happens while the service goes away.
            playlist.playbackState = PlaybackState.Stopped;
        }
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        // Cleared only while it still points here, so a newer service created meanwhile stays
        // reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The action strings are private; the screens build their intents through these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is prepared in the player, so it has a duration and a position.
     */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    /**
     * True when the track plays from the network (a live stream or a remote file not cached).
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The track's length in milliseconds, or -1 when unknown (no track, or a live stream).
     */
    public int getDuration() {
        // Live streams report -1 even when the player gives a length, and a zero or negative
        // length from the player also becomes -1.
        if (hasTrack() && !currentItem.source.isLiveStream()) {
            int duration = player.getDuration();
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    /**
     * The playing position in milliseconds, or -1 when there is no track.
     */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks within the prepared track; POSITION_CHANGED reports the new position.
     */
    public void seekTo(int position) {
        // Seeks on live streams or unprepared tracks are dropped, and no POSITION_CHANGED follows
        // them.
        if (hasTrack() && currentItem != null && !currentItem.source.isLiveStream()) {
            player.seekTo(position);
        }
    }

    /**
     * The text that names the current track: its title, else its address, else "".
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty title counts as none; example: title "" with uri "song.mp3" gives "song.mp3".
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes newPlaylist the one played from. The current track keeps playing; a replaced playlist
     * no longer reports a playback state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Only a different playlist is marked Stopped; setting the same object again leaves its
        // state alone.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF here and SEQUENTIAL below are reported as defaults.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is stored in the playlist itself, so a different playlist set later brings its
        // own mode.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * False drops a play that waits for its playlist to be loaded (the screens call this when the
     * user takes over).
     */
    public void setReloadPending(boolean pending) {
        // A cleared flag does not unregister the waiting receiver; on the next loaded broadcast it
        // unregisters itself and plays nothing.
        reloadPending = pending;
    }

    /**
     * Called by a PlaylistManager (on its worker thread) with a playlist freshly loaded from file.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Only the latest loaded playlist is kept; the load receiver checks its id before taking
        // it.
        loadedPlaylist = loaded;
        syncPlaybackState(loaded);
    }

    /**
     * Called by a PlaylistManager (on its worker thread) with the new playlist it has just
     * expanded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        syncPlaybackState(expanded);
    }

    /**
     * The given playlist reports the service's state when it is the one being played, otherwise
     * Stopped.
     */
    private static void syncPlaybackState(Playlist list) {
        if (list != null) {
            AudioService service = instance;
            Playlist current = service != null ? service.playlist : null;
            // isSameAs is used rather than ==, so a freshly loaded copy of the playing list can
            // still take the service's state; any other list reads Stopped.
            list.playbackState = current != null && current.isSameAs(list) ?
                    service.state : PlaybackState.Stopped;
        }
    }

    /**
     * PLAY: plays TRACK_INDEX of the playlist held, or of the playlist PLAYLIST_ID names once
     * PLAYLIST_LOAD_INTENT has loaded it.
     */
    private void onPlayRequest(Intent intent) {
        // -1 means no index was given, which play turns into the playlist's current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A load is needed only when a named playlist differs from the one held; without both a
        // load intent and a manager prefix, the request ends here without playing.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (loadIntent != null && managerPrefix != null) {
                requestPlaylist(playlistId, managerPrefix, loadIntent, index, title);
            }
            return;
        }
        // Without PLAYLIST_ID the held playlist is played, and play returns at once when there is
        // none.
        play(findTrack(playlist, index, title));
    }

    /**
     * Sends loadIntent to the playlist's manager and plays the track when the manager's
     * PLAYLIST_LOADED broadcast names the playlist.
     */
    private void requestPlaylist(String playlistId, String managerPrefix, PendingIntent loadIntent,
                                 int index, String title) {
        // A newer request overwrites these fields, so only the last PLAY waiting for a load is
        // served.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;
        reloadPending = true;
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                // Both the broadcast's id and loadedPlaylist's id must equal the pending one,
                // since loadedPlaylist holds whatever was loaded last.
                if (reloadPending) {
                    // Another playlist of the same manager is not the one waited for
                    if (!pendingPlaylistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))
                            || loaded == null || !pendingPlaylistId.equals(loaded.id)) {
                        return;
                    }
                    reloadPending = false;
                    setPlaylist(loaded);
                    // The error count restarts for the new playlist so earlier failures do not
                    // carry over.
                    errorCount = 0;
                    play(findTrack(loaded, pendingIndex, pendingTitle));
                }
                // Reached after playing or when the wait was cancelled; a broadcast for another
                // playlist returned above and the receiver keeps waiting.
                broadcastManager.unregisterReceiver(this);
                // A newer requestPlaylist may already have replaced the field, so it is cleared
                // only while it still holds this receiver.
                if (loadReceiver == this) {
                    loadReceiver = null;
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load intent is sent, so the loaded broadcast can't arrive before
        // anyone listens for it.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            // A cancelled load intent never produces the broadcast, so the wait is undone at once.
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            reloadPending = false;
        }
    }

    /**
     * index, unless the track there is not titled title while another track of the list is.
     */
    private static int findTrack(Playlist list, int index, String title) {
        // Without a title the index is taken as is.
        if (list == null || title == null) {
            return index;
        }
        AudioItem item = list.getItem(index);
        // The track at index is checked first, then the first track with the title; example:
        // asking for (2, "A") when index 2 holds "B" and "A" is at 0 gives 0, and gives 2 when no
        // track is titled "A".
        if (item != null && title.equals(item.title)) {
            return index;
        }
        for (int i = 0; i < list.size(); i++) {
            item = list.getItem(i);
            if (item != null && title.equals(item.title)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Plays track index (the playlist's current track when negative, else the first). The track
     * already loaded resumes when paused and carries on when playing or preparing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            // Math.max turns a negative current index into 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // A null item ends the request without changing the playlist's current index.
        if (item == null) {
            return;
        }
        // Set before the same-track check, so the playlist points at this track even when playback
        // only resumes.
        playlist.setCurrentIndex(index);
        // The same track is found with matches rather than by reference; a Stopped state always
        // opens the track afresh.
        if (player != null && AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
                else {
                    // A pause during preparing left prepared false; going back to Preparing lets
                    // onPrepared start playback.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(item);
    }

    /**
     * Opens item in a new player and prepares it; playback starts in onPrepared.
     */
    private void startTrack(AudioItem item) {
        // The old player is released before currentItem changes, so its late callbacks fail the mp
        // == player check.
        releasePlayer();
        currentItem = item;
        if (item == null) {
            // With no track to play, stop also ends the service.
            stop();
            return;
        }
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's asset folder; the descriptor is closed
                // right after setDataSource returns, even if that call throws.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else {
                // Only URL tracks look for a cached copy; a stream, or a URL without a usable
                // copy, plays from its address and counts as streaming.
                String cachedPath = item.isCacheable() ? getCachedPath(item.uri) : null;
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                }
                else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // The state and track broadcasts go out before prepareAsync, so the screens show the
            // new track while it loads.
            setState(PlaybackState.Preparing);
            sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            sendLocalBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        }
        catch (IOException e) {
            onPlaybackError();
        }
        catch (RuntimeException e) {
            onPlaybackError();
        }
    }

    /**
     * The path of the cached copy of uri, or null when the cache holds none.
     */
    private static String getCachedPath(String uri) {
        // The same cache index the screens use is read; a copy counts only when it is marked
        // downloaded, has a non-empty path and its file still exists.
        AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
        if (map != null && map.isDownloaded(uri)) {
            String path = map.getLocalPath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // A pause while Stopped or Paused changes nothing.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            // onPrepared then leaves the track paused
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // stopSelf lets the service end once no screen is still bound to it.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            // reset before release ends playback at once, and prepared is cleared even when there
            // was no player.
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        errorCount = 0;
        // When the user paused during preparing, the state stays Paused and the prepared track
        // waits for PLAY.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end the playlist moves on by its repeat and shuffle modes; at the end of an
     * unrepeated playlist playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // When advance returns false, or there is no playlist, the service stops and ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            onPlaybackError();
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player && prepared) {
            // The position is read from the player after the seek, not taken from the one
            // requested.
            sendLocalBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
        }
    }

    /**
     * Stops on a track that can't be played and reports it with an ERROR broadcast.
     */
    private void onPlaybackError() {
        // The count keeps rising across failed tracks until one prepares or a new playlist is
        // loaded.
        errorCount++;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // currentItem is left set, so the message names the track that failed.
        sendLocalBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_playback_error, getNowPlayingText())));
    }

    /**
     * Records the state in the service and its playlist, broadcasts it and updates the
     * notification.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so syncPlaybackState and anyone reading the
            // playlist agree with the broadcasts.
            playlist.playbackState = newState;
        }
        sendLocalBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateNotification();
    }

    /**
     * In the foreground with a notification while preparing or playing; the notification stays,
     * dismissable, while paused and goes when stopped.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Stopped drops foreground and cancels the notification, whether or not the service
            // was in the foreground.
            stopForeground(true);
            foreground = false;
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ?
                        android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClass != null) {
            // Opens the playlist's owning screen, reusing it when it is on top, and marks the
            // launch as coming from the notification.
            Intent screenIntent = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each update.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (state == PlaybackState.Paused) {
            // Leaving the foreground with false keeps the notification up, and the notify below
            // reposts it without ongoing, so it can be dismissed.
            if (foreground) {
                stopForeground(false);
                foreground = false;
            }
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
        else {
            // Preparing and Playing post an ongoing notification and keep the service in the
            // foreground.
            startForeground(NOTIFICATION_ID, builder.setOngoing(true).build());
            foreground = true;
        }
    }

    private void sendLocalBroadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so receivers must include that category in their
        // filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
