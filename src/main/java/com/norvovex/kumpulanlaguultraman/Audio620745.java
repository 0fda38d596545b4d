/*
 * Runs a music playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView,
 * and passes play, pause, seek, shuffle, repeat, ringtone, share, download and track-info requests
 * on to AudioService and AudioCacheService, mostly by starting those services with action intents.
 * onStart binds both services and registers three local broadcast receivers. onStop saves an
 * expandable playlist, unbinds the services and unregisters the receivers, so cacheService is set
 * only from its connection callback until the next stop. The playlist field is shared by the UI,
 * the player connection and the background PlaylistCacheTask. When the list is expandable, it
 * arrives later through PlaylistManagerReceiver, after a LOAD or EXPAND request to the playlist
 * manager service. Playback state comes back through AudioServiceReceiver broadcasts and a
 * once-a-second progress runnable, and track-info lookups end in the static helpers at the bottom,
 * which fill and show dialog 2.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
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

public class Audio620745 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener {
    /**
     * Index handed to DefaultNameProvider.getName to get the channel name that share text falls
     * back to when a track gives no text of its own; onCreate fills it once through pickNameIndex.
     */
    int appNameIndex = -1;
    /**
     * Shared default for the five feature flags below. Each flag copies its value when an instance
     * is built, so changing this static later does not reach a screen that already exists.
     */
    private static boolean enabled = true;
    /**
     * Shared by every instance and used only by isParentReachable, which asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
    /**
     * Replaced in every onStart by the value read from PodcastPreferences; STREAM holds only until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True from the moment showTrackInfo fills the trackInfo fields until dialog 2 is closed with
     * OK or cancelled. It is saved across recreation and, when set, makes onCreate request the
     * playlist file with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * When true, the list comes from the playlist manager service (load or expand), not straight
     * from the resource arrays. It also decides whether onStop saves the list and whether
     * onRestart reloads it, and it is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Each of these flags adds one context-menu entry (ringtone, notification sound, alarm sound,
     * share) and is checked again when that entry is picked. shareMenuVisible instead decides
     * whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = enabled;
    private boolean notificationEnabled = enabled;
    private boolean alarmEnabled = enabled;
    private boolean shareEnabled = enabled;
    private boolean shareMenuVisible = enabled;

    /**
     * Both are set up in onCreate. layoutManager is also used to save and restore the first fully
     * visible row, and to jump to the current track from the options menu.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Rotation of the default display, read at the end of onCreate; stays -1 if no display was
     * returned.
     */
    private int lastRotation = -1;

    /**
     * Taken from the binder in onServiceConnected and set back to null only in onDestroy. Callers
     * check it for null, either directly or through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in the connection callback. bindRequested turns true as soon as
     * bindService is called. Together they keep onStart from binding twice, and they let onStop
     * unbind even if the callback never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * cacheBound holds the return value of bindService, so it is true before the callback sets
     * cacheService. onStop clears both.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;

    /**
     * Each receiver is registered on localBroadcast in onStart and unregistered and set to null in
     * onStop. A null field means the receiver is not registered.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list that is shown and handed to the service. onServiceConnected can replace it with the
     * service's own matching object, and the manager receiver replaces it with a freshly loaded or
     * expanded list.
     */
    private Playlist playlist;

    /**
     * Looked up lazily on first use. titleView and seekBar are cleared again in onStop, and
     * titleView also in playTrack, so that the next use looks them up afresh.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * refreshItem is the options-menu item whose action view shows progress while the playlist
     * expands. needRefreshAction decides whether the menu keeps that item at all, and it is saved
     * across recreation.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;

    /**
     * The visibility that the blinker applies on its next run: true shows the current-time label,
     * false hides it.
     */
    private boolean blinkOn = false;

    // Toggles the current time label on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label once. Starting from blinkOn false, the first run hides it,
            // the second shows it, and so on. While the label has not been looked up yet, a run
            // changes nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Refreshes the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop stops by itself: the runnable reposts only while the service reports
            // isPlaying, and updatePlaybackUi posts it again when playback is live.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to give. The bar gets -1 and the
                    // label reads 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts on the seek bar one second (1000 ms) later, so the view's own
                    // message queue carries the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio620745.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Created with no Looper argument while the activity is being built, so posts from lookup
     * callbacks run on the thread that built the activity, the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * At most one scan runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it and clears the field.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Set at the top of onCreate, before onStart uses it to register receivers. It carries the
     * in-process broadcasts from the audio, ringtone and playlist manager services.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * The running track-info lookup (stream, asset or URL). It is cancelled in onDestroy and when
     * the progress dialog is cancelled, and cleared once a result is shown.
     */
    TrackInfoTask loadTask;

    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra, with -1 for none. autoPlayPending
     * is true only for a fresh launch that did not come from the notification. Both are used up
     * once, by onServiceConnected or by refreshList, whichever first has both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Set to true when the system asks for a retained object during a configuration change, and
     * back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * The last text passed to setTitleText. It is saved and restored, and compared with the
     * no_track string to decide whether new now-playing text may replace what is shown.
     */
    private String statusText;

    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * The trackInfo strings and trackInfoScrollY hold what dialog 2 shows. They are written to the
     * saved state so the dialog comes back with the same content and scroll offset after
     * recreation.
     */
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingLoad;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playlist state in the activity's own
        // preferences, so refreshList can scroll back to the same row later.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is going through a configuration change; onPause sets the flag
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Stops any track-info lookup that is still running and forgets the item it was for.
        // audioService is released here, not in onStop.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    AudioItem pendingItem;
    /**
     * Saved and restored with the instance state, and compared against live-stream uris by
     * isNewUrl. Being volatile, it shows every thread the latest value written.
     */
    volatile String lastBad7Html;

    /**
     * Used by onPrepareDialog(3) to decide whether a live stream gets a fresh stream-info lookup.
     * Example: with lastBad7Html "a", the url "a" gives false and "b" gives true.
     */
    private boolean isNewUrl(String url) {
        // True only for a non-null value that differs from lastBad7Html; null is never new.
        if (url != null && !url.equals(lastBad7Html)) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup still running at save time is stored as its item, so onCreate can restore it
        // and the re-created progress dialog can start the lookup again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the last stored trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The pending refresh-progress request, the need for the refresh item and the expandable
        // flag all survive recreation, so the rebuilt menu shows the same state.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers on it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620745_activity_title);

        // The controls come from a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id it has in its own layout.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View controlsLayout = controls.inflate();
            if (controlsLayout == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility; prev, next and the two indicators only need their click listener.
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

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that changes to the adapter's contents do not
        // change the view's own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // A vertical LinearLayoutManager. It is kept in a field for saving and restoring the
        // scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameIndex as not yet chosen.
        if (this.appNameIndex == -1) {
            this.appNameIndex = DefaultNameProvider.pickNameIndex(this);
        }

        // Becomes true when, at save time, dialog 2 was showing or a lookup for pendingItem was
        // still running.
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = this.showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // Restored here in onCreate, before the activity re-creates its managed dialogs in
            // onRestoreInstanceState, so onPrepareDialog(3) finds the item and starts its lookup
            // again.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoRequested = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts the last status text back on the title at once, before the service connects
                // and updates it.
                setTitleText(this.statusText);
            }

            // Restored before onCreateOptionsMenu runs, so a progress request made before
            // recreation is shown once the menu exists.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Example: a fresh launch with no extras gives autoPlayTrack -1 and autoPlayPending true,
        // so track 0 plays once the service and the playlist are both ready. A rotation or a
        // launch from the notification leaves autoPlayPending false.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the playlist manager is not already loading or expanding, this screen picks the
        // list's source itself; otherwise it waits for the manager's broadcast.
        if (Audio620745_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio620745_track_types,
                    R.array.Audio620745_track_files);
            // An expandable list is requested from the saved file; the result comes back as
            // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then starts an expansion.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // The max age is one day. 0 is passed instead when the track-info dialog was
                // showing or being fetched at save time.
                long maxAge;
                if (this.showingTrackInfo || trackInfoRequested) {
                    maxAge = 0;
                }
                else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // Loading runs in the playlist manager service; until its broadcast arrives,
                // playlist stays null and the list stays empty.
                loadPlaylistFile(maxAge);
            }
            else {
                // A list that is not expandable is built right away from the four resource arrays.
                // It uses the same name and owner class as expandPlaylist does.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio620745/playlist_1068363_591227_620745";
                builder = builder.fromResources(this,
                        R.array.Audio620745_track_files,
                        R.array.Audio620745_track_titles,
                        R.array.Audio620745_track_descriptions,
                        R.array.Audio620745_track_types);
                // The shuffle and repeat modes come from currentShuffleMode and currentRepeatMode,
                // which look at saved preferences first.
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClass = this.getClass().getName();
                // refreshList attaches the adapter and, if the service is already bound, applies
                // any pending auto-play.
                this.playlist = builder.build();
                refreshList();
            }
        }
        else {
            // The manager is busy here. Only a fresh launch recomputes the expandable and refresh
            // flags; after recreation the restored values stand.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio620745_track_types,
                        R.array.Audio620745_track_files);
            }
            // While the manager expands the list, the refresh action shows progress. It is
            // deferred through startProgressWhenReady if the menu does not exist yet.
            if (Audio620745_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Keeps the display rotation at creation time in lastRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar text color is known yet, so applyColors derives the icon and tint
        // colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Gives "audio_event": "Audio" is lower-cased to "audio" and passed into "%s_event".
     */
    private static String getEventName() {
        final String className = "Audio";
        return String.format("%s_event", className.toLowerCase());
    }

    /**
     * Tints the shuffle indicator: SHUFFLE keeps its current drawable and gets iconColor,
     * SEQUENTIAL gets the shuffle drawable and tintColor, and any other value gets the drawable
     * and tintColor and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            boolean shuffleOn = false;
            // Only SHUFFLE counts as on; the shared code after the switch turns that into
            // iconColor versus tintColor.
            switch (mode) {
                case SHUFFLE:
                    shuffleOn = true;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            int color = shuffleOn ? iconColor : tintColor;
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, updates the icon, saves
     * the choice, and shows an optional toast. The service's list is shuffled again only when its
     * order differs from this screen's.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // After onServiceConnected the two lists can be one and the same object. hasSameOrder then
        // holds, and no second shuffle undoes the order just made.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Only SHUFFLE regenerates an order; switching to SEQUENTIAL just sets the mode on the
        // service's list.
        if (servicePlaylist != null) {
            boolean regenerate = false;
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        regenerate = true;
                    }
                }
                else {
                    // With no playlist here, the servicePlaylist's list is shuffled on its own.
                    regenerate = true;
                }
                if (regenerate) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Saved under PLAYLIST_MODE and written synchronously with commit, so currentShuffleMode
        // reads the new value on its very next call.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null here and so show no toast; the indicator button passes on or off
        // text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Picks the repeat drawable for the mode: ONE_TRACK and ALL_TRACKS count as on and end with
     * iconColor, OFF ends with tintColor, and unknown values get tintColor and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            boolean on = false;
            switch (mode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    on = true;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    on = true;
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    on = false;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // The final filter is chosen by the on flag set in the switch.
            int color = on ? iconColor : tintColor;
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and to this screen's list, updates the icon, saves the choice
     * under REPEAT_MODE, then shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode through its setter even when it holds a different list from
        // this screen.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Steps in order: take the service, refresh the controls, start blinking if this list is
     * paused, reconcile the two playlists, run any pending auto-play, and finally redraw the mode
     * icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. serviceReference.get() yields the service
            // instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) (binder.serviceReference.get());
            serviceBound = true;
            updatePlaybackUi();

            // A paused track of this list makes the current-time label blink at once, not only at
            // the next STATE_CHANGED.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Auto-play here needs a playlist. For a list that is still loading, refreshList
            // applies it later instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty list matching this one, the
                    // screen adopts the service's object, so both share one current index and one
                    // order. A non-empty list that does not match is left in the service
                    // untouched.
                    if (Audio620745.this.playlist.isSameAs(servicePlaylist)) {
                        Audio620745.this.playlist = servicePlaylist;
                        audioService.errorCount = 0;

                        audioService.setReloadPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(Audio620745.this.playlist);
                    audioService.errorCount = 0;

                    audioService.setReloadPending(false);
                }
                // An explicit track from the intent takes priority over the fresh-launch default
                // of track 0; both flags are used up so auto-play happens once.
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

            // The icons are redrawn last, because the modes may now come from the adopted service
            // list.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. bindRequested stays true, so onStart does not bind again
            // until onStop has unbound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Order as written: point the cache service at the shared cache file, fold in and delete
        // this screen's own file, then scan the playlist against the result.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) (binder.serviceReference.get());
            cacheBound = true;

            // Called straight on the service, so it needs the cast from the binder to have
            // succeeded.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio620745_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Nothing clears cacheService here; onStop is what drops it.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Runs the cache scan once both the cache service and the playlist are there; a scan still
     * running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // The task gets a back reference and reads playlist, cacheService and audioService
            // from it on its worker thread.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is simply
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Maps the three RingtoneManager types used here to their display labels; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resID);
    }

    /**
     * Remembers which sound to set and for which row, then asks the user. OK opens the system's
     * write-settings screen for this app's package with request code 50, and onActivityResult
     * picks the request up again.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        // Both buttons share one listener, and back or outside taps go to the cancel listener.
        // Every answer except OK forgets the pending request.
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norvovex.kumpulanlaguultraman"));
                                // Request code 50 is the only one that onActivityResult handles
                                // itself.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * pendingRequestCode is 1 (ringtone), 2 (notification) or 3 (alarm), and pendingTrackIndex is
     * the row; -1 in both means nothing pending. They carry a request across the permission prompt
     * and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound, after write-settings access: it needs external-storage write
     * permission. If that is granted, the sound is set at once. Otherwise the app asks, showing a
     * rationale first when the platform says so, and onRequestPermissionsResult finishes the job.
     */
    private void checkPermissionAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Example: row 5 picked as alarm sound with storage already granted gives requestCode 3,
        // then TYPE_ALARM, then setRingtoneOfType(5, TYPE_ALARM), and the pending request is
        // cleared.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the remembered code as the permission request code,
                                        // so onRequestPermissionsResult can map it back to a
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Audio620745.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No rationale is needed, so the app asks straight away; the answer arrives with
                // the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // 0 is none of the three RingtoneManager types used here, so it marks an unknown
            // request code, and nothing is set.
            int ringtoneType = 0;
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (ringtoneType != 0) {
                setRingtoneOfType(trackIndex, ringtoneType);
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm, as in checkPermissionAndSet. An empty
     * result array, as when the prompt is interrupted, or a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case 1:
                // The row comes from pendingTrackIndex, because the result carries no row of its
                // own.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }

        // The pending request is forgotten after every result, including codes passed on to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * remembered, it moves on to the storage-permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set; a cancel or refusal in between would have
                    // reset them to -1.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a reported PHONE_TYPE_NONE,
     * as on a device without a radio, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A false result hides the ringtone entry in the context menu and makes setRingtoneOfType
        // refuse the ringtone type.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; setRingtoneOfType checks this first.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: storage mounted, playlist present, row valid, track not a live stream,
     * phone present for the ringtone type. Each failure shows its own toast. If all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneOfType(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with the
                    // type's label in the message.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The result comes back as RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvovex.kumpulanlaguultraman.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.norvovex.kumpulanlaguultraman.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private Toast toast = null;

    /**
     * Reuses one Toast, so quick repeated taps replace the text instead of queuing several toasts;
     * empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created with empty text once and reused from then on.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Play starts the service's play action at the list's current index, after handing over the
     * list and resetting the error count. Prev and next go to the service only while it plays this
     * list; otherwise they just move this list's selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this screen's list before the play intent, so the index in
                    // the intent refers to that list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Index 0 is used when there is no playlist.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String eventName = Audio620745.getEventName();
                    String actionName = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another list or none, prev only moves the local selection
                // and starts nothing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // notifyDataSetChanged redraws every row so the highlight follows the new
                    // current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode newShuffleMode;
                String toastText;

                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newShuffleMode, toastText);
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newRepeatMode;
                String toastText;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; an unknown mode does
                // nothing.
                switch (currentRepeatMode()) {
                    case ALL_TRACKS: {
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;
                    }
                    case OFF: {
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;
                    }
                    default: {
                        return;
                    }
                }

                setRepeatMode(newRepeatMode, toastText);
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row, which
     * onContextItemSelected decodes. Groups 1 to 4 and 6 are added here, and onContextItemSelected
     * also handles groups 11 to 19.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int rowIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(rowIndex)) {
            AudioItem item = this.playlist.getItem(rowIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry (group 6) is offered only when the row has an item.
                menu.add(6, rowIndex,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, since a device without a radio cannot
            // ring.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, rowIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, rowIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, rowIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, rowIndex,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache entries get the item together with both services and the playlist.
            if (item != null) {
                CacheMenu.addItems(menu, rowIndex, item, cacheService, audioService, playlist);
            }
        }
    }

    /**
     * Plays the tapped row.
     */
    @Override
    public final void onRowClick(int itemIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        String eventName = Audio620745.getEventName();
        String action = getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id is the row. Example: "alarm sound" on row 5
     * arrives as group 3 and id 5, and goes to checkPermissionAndSet(3, 5) if settings may be
     * written, otherwise to requestWriteSettings(3, 5).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // An item id of -1 carries no row and goes straight to super.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            final int groupId = item.getGroupId();
            // Setting a sound is two steps: write-settings access first, then storage permission
            // inside checkPermissionAndSet.
            switch (groupId) {
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, itemIndex);
                        }
                        else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    // Marked handled even when the feature is off, so the choice never falls
                    // through to super.
                    handled = true;
                    break;
                }
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, itemIndex);
                        }
                        else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, itemIndex);
                        }
                        else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(itemIndex);
                            if (playlistItem != null) {
                                String body = buildNowPlayingText(playlistItem);
                                // When no text came from the track, the share body falls back to
                                // the listening_to string with the channel name.
                                if (body.length() == 0) {
                                    String channel = DefaultNameProvider.getName(this, this.appNameIndex);
                                    body = getString(R.string.listening_to, channel);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            // Stores the item and opens the progress dialog; onPrepareDialog(3)
                            // then starts the lookup for pendingItem.
                            this.pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    // Download the track and start playing it once it is cached
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                            // Builds a play intent for this row, with playlist id, manager prefix,
                            // title and a PendingIntent that asks the playlist manager to load the
                            // saved playlist file. It is wrapped in a PendingIntent with a fresh
                            // request code, so it does not match and reuse another pending play
                            // intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.norvovex.kumpulanlaguultraman.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio620745_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio620745_PlaylistManager.createLoadIntent(this,
                                    "Audio620745_playlist.json");
                            // The inner load request gets its own fresh request code as well.
                            playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound, it is called directly. Otherwise a
                                // DOWNLOAD intent with autoplay set starts the service and carries
                                // the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(playlistItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", playlistItem.uri);
                                    downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                String eventName = Audio620745.getEventName();
                                String action = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Queues the download without auto-play; cacheable, non-live tracks only, the same
                // rule as group 11.
                case 12: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                cacheService.enqueueDownload(playlistItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling works only while the cache service is bound; without it the choice is
                // still marked handled.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 both just play the row.
                case 14:
                case 15: {
                    playTrack(itemIndex);

                    String eventName = Audio620745.getEventName();
                    String action = getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                // Pause applies only when this row is the current track of the list the service is
                // playing; the error count and reload flag are reset before the pause intent.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.errorCount = 0;
                        audioService.setReloadPending(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.errorCount = 0;
                        audioService.setReloadPending(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    // Rewind the track to its start
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the playing track, the player seeks to 0 and the stored progress is
                        // reset. For any other row, only the stored progress is reset, which needs
                        // the cache service. The rows are redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.errorCount = 0;
                            audioService.setReloadPending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the cached copy, directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case 19: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", playlistItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                cacheService.deleteCached(playlistItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Forgets the running lookup, then on the UI thread closes the progress dialog, fills the
     * trackInfo fields from the item and result, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ContentResult result) {
        loadTask = null;
        pendingItem = null;

        // Posted through the handler, so callers on other threads reach the dialogs only on the UI
        // thread.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String streamInfo = "";
                    // A null result, or the very object ContentResult.empty() returns (compared by
                    // reference), leaves only the item's title and no stream info.
                    if (result != null && result != ContentResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: title "Song" with now-playing "Live Set" gives "Song", two line
                        // separators, then "Live Set".
                        if (result.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getNowPlaying();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online. The listener, peak, max and
                        // bitrate lines follow, each on its own line.
                        int resID = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(resID);
                        streamInfo = status + newLine
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are always blanked on this path; only the title,
                    // stream info and description can show.
                    trackInfoShoutcast = streamInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // trackInfoScrollY was reset just before, so the dialog opens scrolled to the
                    // top.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (artist, year, album)", leaving out empty parts, adds the uri for remote
     * items, and wraps the result in the listening_to string. A track with no title uses its uri
     * instead.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);

                String details = "";
                // Example: artist empty, year "1996", album "OST" gives " (1996, OST)"; artist "A"
                // with year "1996" and no album gives " (A, 1996)".
                if (hasArtist || hasYear || hasAlbum) {
                    details = " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                    }
                    else {
                        if (hasYear) {
                            details += year;
                            if (hasAlbum) {
                                details += ", " + album;
                            }
                        }
                        else if (hasAlbum) {
                            details += album;
                        }
                    }
                    details += ")";
                }

                String text = "";
                // Remote items add a space and their uri; local ones add nothing, since their uri
                // is no use to whoever receives the share.
                if (item.isRemote()) {
                    text = title + details;
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text = text + item.uri;
                }
                else {
                    text = title + details;
                }
                trackText = text;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // With neither title nor uri, the format gets an empty string.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * For an expandable list only: a list the manager has already expanded is expanded again, and
     * a saved one is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio620745_PlaylistManager.getStatus(this);
            // Other manager states leave the current list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Reads the player type, binds the player and cache services, registers the three receivers,
     * and refreshes the controls. The controls show the idle state until the player service
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before the bind, so a second onStart before the callback does not
        // bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.norvovex.kumpulanlaguultraman.audio.action.START",
                    null, Audio620745.this, AudioService.class);
            playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so downloads still finish and get recorded after this screen stops.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes the return of bindService, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, which matches
        // onStop unregistering it and setting it to null.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvovex.kumpulanlaguultraman.broadcast.STATE_CHANGED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.POSITION_CHANGED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.TRACK_CHANGED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                localBroadcast.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvovex.kumpulanlaguultraman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norvovex.kumpulanlaguultraman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service is connected on a first start, so it shows the idle state;
        // onServiceConnected runs it again.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist when needed, stops the cache scan, unbinds both services, asks the cache
     * service to save its index, unregisters the receivers and collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // No save is sent while the manager is already saving or expanding.
        if (this.playlistExpandable && (Audio620745_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was only requested too, since the connection is registered from the
        // bindService call on, before any callback.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            // A change such as a delete is written to the index before the screen lets the service go.
            Intent saveIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
            saveIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.ONLY_IF_CHANGED", true);
            startService(saveIntent);
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (stateReceiver != null) {
            localBroadcast.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        titleView = null;
        seekBar = null;

        // Collapses the progress view and drops any deferred progress request.
        hideRefreshAction();
    }

    /**
     * The SAVE intent carries only the file name. The list itself is handed over through the
     * manager's static setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.action.SAVE",
                null, this, Audio620745_PlaylistManager.class);
        intent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME", "Audio620745_playlist.json");
        // The list must be handed over before startService, so it is already in place when the
        // manager handles SAVE.
        Audio620745_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620745_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * iconColor colors the active controls and text. tintColor, derived from it as a theme
     * overlay, colors the indicators when they are off. Both start at the same literal until
     * applyColors runs.
     */
    private int toolbarColor;
    private int iconColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * A color of -1 means the swatch brought no background color, so only the text and icon colors
     * are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // The music_controls view gets the toolbar color as its background.
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Works out iconColor and tintColor and applies them to the play, pause, prev and next
     * buttons, the title, both time labels and the two indicators.
     */
    private void applyColors(int textColor) {
        // -1 means the text color comes from the toolbar theme's primary color. If the theme
        // attribute is not set, iconColor keeps its value.
        if (textColor == -1) {
            int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeID));
                this.iconColor = textColor;
            }
        }
        else {
            this.iconColor = textColor;
        }

        // tintColor starts equal to iconColor and becomes the theme's overlay of iconColor when a
        // toolbar theme exists.
        tintColor = iconColor;
        int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            tintColor = ThemeUtils.getOverlayColor(ThemeUtils.resolveTheme(this, themeID), iconColor);
        }

        // Buttons get a SRC_IN color filter, so only their alpha shape is kept and filled with the
        // color.
        ImageView iView = findViewById(R.id.play);
        if (iView != null) {
            iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iView = findViewById(R.id.pause);
        if (iView != null) {
            iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        iView = findViewById(R.id.prev);
        if (iView != null) {
            iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iView = findViewById(R.id.next);
        if (iView != null) {
            iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iView = findViewById(R.id.indicator_shuffle);
        if (iView != null) {
            // The indicators get tintColor here; updateShuffleIcon and updateRepeatIcon later
            // switch the ones that are on to iconColor.
            iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iView = findViewById(R.id.indicator_repeat);
        if (iView != null) {
            iView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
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
     * The shared helper decides whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio620745.activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens are listed by class name in a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows track info, and closing it with OK or cancel clears showingTrackInfo. Dialog
     * 3 is an indeterminate progress dialog; cancelling it stops the lookup and removes the
     * dialog, so the next showDialog(3) creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // The progress dialog's content never changes; starting the lookup happens in
            // onPrepareDialog(3), which runs each time it is shown.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running lookup is cancelled; with no task, cancelling just closes
                        // the dialog.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when it is restored after recreation.
     * Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown with its heading, line and text when its field has text, and
        // hidden with GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album and year follow the same pattern: a non-empty value shows all
                // three views, and an empty or null one hides them.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog has been laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The saved scroll offset is restored only when the description is shown;
                        // without it, the method returns with no scroll.
                        return;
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
                return;
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. For a live stream, stream info is
            // fetched only for a uri not equal to lastBad7Html; otherwise the dialog opens with an
            // empty result.
            final AudioItem item = this.pendingItem;
            // A live stream is looked up again only when its uri differs from lastBad7Html;
            // otherwise the dialog opens at once with an empty result.
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        // Success goes to the content listener and failure to the error runnable,
                        // and both get this activity.
                        StreamInfoTask task = new StreamInfoTask(new Audio620745ContentListener(this, item), new Audio620745TrackErrorRunnable(this));
                        loadTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ContentResult.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback listener = new Audio620745TrackInfoCallback(this, item);
                // Asset tracks are read from an AssetFileDescriptor; other tracks are looked up by
                // URL.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    loadTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" with uri "a.mp3" gives "audio/a.mp3"; a null or
                        // empty folder gives just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the request is cleared and the item's
                        // info is shown through a posted runnable, so the dialog still closes and
                        // opens the info.
                        e.printStackTrace();
                        loadTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio620745TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Remote and other non-asset tracks run a URL lookup on the uri.
                UrlInfoTask task = new UrlInfoTask(listener);
                loadTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed in a posted runnable, after
            // this prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items. A progress request
     * made before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action, always visible, with its icon.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh action is wanted, so showRefreshAction and
        // hideRefreshAction do nothing otherwise.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's own overload does the rest, with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Menu items that are not handled here, and repeat choices made while there is no playlist, go
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Scrolls so the current track is in view; -1 means no current track, and a toast says
            // so.
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                String eventName = Audio620745.getEventName();
                String action = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The shuffle choices do not set handled, so the item is still passed to super after
            // the mode is set.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            // Share text comes from the service's now-playing text while it has a track (the
            // no_track text excluded), plus the uri for a remote item. Otherwise it is built from
            // this list's current item, and finally falls back to the channel name.
            case R.id.share: {
                String body = "";
                // The service's track wins even when it belongs to a different list.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, trackText);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but this list has a current index.
                    AudioItem trackItem = playlist.getCurrentItem();

                    body = buildNowPlayingText(trackItem);
                }
                // Example: no service track and no current index leave body empty, so it becomes
                // listening_to with the name from DefaultNameProvider.
                if (body.length() == 0) {
                    String channel = DefaultNameProvider.getName(this, appNameIndex);
                    body = getString(R.string.listening_to, channel);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }

        // handled short-circuits the call to super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio items that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;

                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Any mode other than SEQUENTIAL checks "shuffle on", matching the toggle in
                // onClick.
                int resID = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resID = R.id.shuffle_mode_off;
                }
                subItem = subMenu.findItem(resID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;

                Playlist.RepeatMode repeatMode = currentRepeatMode();

                // Defaults to "off", so an unknown repeat mode checks the off item.
                int resID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(resID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One private preferences file shared by every screen that uses this name; it holds the
     * REPEAT_MODE and PLAYLIST_MODE keys. The scroll position uses the activity's own preferences
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norvovex.kumpulanlaguultraman.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF, so the result is null only when getPrefs returns null. A stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is passed as the constant's name, so valueOf always gets a non-null
            // string.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(Audio620745.REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(Audio620745.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The saved preference comes first. Only when none can be read does the value come from this
     * list, then the service, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        // Example: with no preferences, no playlist and a bound service, the service's repeat mode
        // is used.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Keys in the shared preferences file; the values are enum constant names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Same order as currentRepeatMode: saved preference, this list, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Remembers a progress request made while refreshItem did not exist yet. onCreateOptionsMenu
     * honors it, and it is kept in the saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * Expanding the refresh item's action view shows the progress. Without the item, the request
     * is deferred through the flag.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if there is one, and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Scrolls to the row stored by saveScrollPosition, or to row 0 if none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Also stores the playlist's playback state name and current index next to the row.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION when no row is fully visible, for example on an empty list; it is stored
            // as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // These go to the activity's own preferences, the same file restoreScrollPosition
            // reads.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Playback details are written only when a playlist exists; the row index is
                    // always written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing is passed on.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service already holds this screen's own playlist object, its index is
                // already ours and no search is needed. If the service holds some other object
                // that isSameAs rejects, the method returns before setPlaylist, and the service
                // keeps playing its own list untouched.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the new list is searched for that item, first as an item,
                    // then by its uri.
                    int currentIndex = serviceList.getCurrentIndex();
                    // Example: the service's index is 4, but its current item sits at index 2 in
                    // the new list; indexOf finds 2, and the new list's current index becomes 2.
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so its rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service holds no list; the new list is then pushed unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Background scan that brings cache entries in line with the files on disk and with what the
     * player is doing. It returns whether any entry changed, and onPostExecute redraws the rows
     * only then, and only if not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio620745 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;
            // A task cancelled by startCacheSync or onStop does not touch the list.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // For each entry: pinned entries without their file lose the pin flag; downloaded
            // entries get the flag when the file exists, else go back to NONE. Queued entries are
            // enqueued when auto-download is on, and stale PLAYING or STREAMING entries become
            // STOPPED.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = AudioPrefs.isCacheEnabled();
                boolean autoDownloadEnabled = AudioPrefs.isAutoDownloadEnabled();

                // Without a player service, only the file checks in the branch below run.
                if (activity.audioService != null) {
                    Playlist serviceList = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSameAs(serviceList);

                    // serviceItem stays AudioItem.empty() unless the service holds this same list,
                    // so samePlaylistItem can be true only for that list.
                    AudioItem serviceItem = AudioItem.empty();
                    if (samePlaylist) {
                        if (activity.audioService != null) {
                            serviceItem = activity.audioService.getCurrentItem();
                        }
                    }

                    int count = activity.playlist.size();
                    // isCancelled is checked for every row, so a cancel ends the scan early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            boolean samePlaylistItem = item.matches(serviceItem);
                            String dataSource = item.uri;
                            if (activity.cacheService.hasEntry(dataSource)) {
                                CacheItem cacheItem = activity.cacheService.getItem(dataSource);
                                if (cacheItem.pinned) {
                                    boolean cacheFilePresent = false;
                                    // With caching turned off, the file counts as missing.
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            File cacheFile = new File(localPath);
                                            if (cacheFile.exists()) {
                                                cacheFilePresent = true;
                                            }
                                        }
                                    }
                                    // Example: a pinned entry whose file was removed loses its pin
                                    // flag, and the rows are redrawn.
                                    if (cacheFilePresent == false) {
                                        activity.cacheService.setItemFlag(dataSource, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry always counts as a change, whether it
                                    // keeps its file or falls back to NONE.
                                    boolean cacheFilePresent = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            File cacheFile = new File(localPath);
                                            if (cacheFile.exists()) {
                                                cacheFilePresent = true;
                                            }
                                        }
                                    }
                                    if (cacheFilePresent) {
                                        activity.cacheService.setItemFlag(dataSource, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(dataSource, CacheItem.CacheStatus.NONE);
                                    }
                                    // Set even when the file is still there, because setItemFlag
                                    // has just been called.
                                    changed = true;
                                }

                                // Reads the status from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Only cacheable, non-live tracks are queued.
                                if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track of this list becomes STOPPED.
                                    if (!samePlaylist || !samePlaylistItem) {
                                        activity.cacheService.setItemStatus(dataSource,
                                                CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, and PAUSED when paused; other states leave it as it is.
                            if (samePlaylist) {
                                if (samePlaylistItem) {
                                    if (activity.audioService != null) {
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming()) {
                                                activity.cacheService.setItemStatus(dataSource,
                                                        CacheItem.CacheStatus.STREAMING);
                                            }
                                            else {
                                                activity.cacheService.setItemStatus(dataSource,
                                                        CacheItem.CacheStatus.PLAYING);
                                            }
                                            changed = true;
                                        }
                                        else if (activity.audioService.isPaused()) {
                                            activity.cacheService.setItemStatus(dataSource,
                                                    CacheItem.CacheStatus.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player service, only the pinned and downloaded file checks run.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String dataSource = item.uri;
                            if (activity.cacheService.hasEntry(dataSource)) {
                                CacheItem cacheItem = activity.cacheService.getItem(dataSource);
                                if (cacheItem.pinned) {
                                    boolean cacheFilePresent = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            File cacheFile = new File(localPath);
                                            if (cacheFile.exists()) {
                                                cacheFilePresent = true;
                                            }
                                        }
                                    }
                                    if (cacheFilePresent == false) {
                                        activity.cacheService.setItemFlag(dataSource, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheFilePresent = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            File cacheFile = new File(localPath);
                                            if (cacheFile.exists()) {
                                                cacheFilePresent = true;
                                            }
                                        }
                                    }
                                    if (cacheFilePresent) {
                                        activity.cacheService.setItemFlag(dataSource, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(dataSource, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces this screen's
     * list, takes the current modes, is synced to the service and shown. A list that failed to
     * load starts an expansion, and an expansion error ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for these five actions only.
            final String action = intent.getAction();
            if ("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so isSameAs compares the service's list
                // with the old one. A service with no list counts as the same.
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = true;
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSameAs(playlist) == false) {
                            samePlaylist = false;
                        }
                    }
                }
                // The modes are read before the swap, since currentShuffleMode and
                // currentRepeatMode can fall back to the old list.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The list was handed over through the manager's static field, not through the
                // intent.
                Playlist list = Audio620745_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // The loaded list is written back through the manager's SAVE action.
                    savePlaylist();

                    // audioService is non-null here, because samePlaylist is true only when a
                    // service exists.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No file could be loaded, so the list is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without the save, since the expand request
                // already asked for a save after expanding.
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = true;
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSameAs(playlist) == false) {
                            samePlaylist = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist list = Audio620745_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Hidden even when the manager gave no list, so the progress does not stay on.
                hideRefreshAction();
            }
            else if ("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls: position, now-playing text, state changes and
     * error messages. Everything is ignored while the service plays another list or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This keeps another screen's playback from changing this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.norvovex.kumpulanlaguultraman.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.norvovex.kumpulanlaguultraman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.norvovex.kumpulanlaguultraman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, if the title shows anything other than
                // no_track, the new text becomes empty instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // Example: playback stopped with the title "Song A" shown; a new "Song B" text
                    // clears the title rather than showing it.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("com.norvovex.kumpulanlaguultraman.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.STATE");
                // The STATE extra must name an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets the bar and the time, shows the play button, stops blinking,
                    // and clears the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clearing through setTitleText sets statusText to "", so later
                        // now-playing text may fill the title again.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Preparing shows the new track's text and the pause button, and resets the
                    // position to 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows, so the playing or paused mark moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norvovex.kumpulanlaguultraman.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.norvovex.kumpulanlaguultraman.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a null message leaves the title
                // alone.
                String message = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * True only when the service is bound, this list exists and isSameAs matches the service's
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    isPlaying = true;
                }
            }
        }
        return isPlaying;
    }

    /**
     * Brings the controls in line with the service. For this list: enable seeking, set length,
     * title, position and total time, start the progress loop while playing, set the play or pause
     * button. Otherwise: disable and reset everything to the idle state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again each time, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, in the same units as the positions
                    // passed to setProgress.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when nothing meaningful is shown yet: no view, no
                    // status, or the no_track text.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position, and shows 0 and 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration == -1) {
                        setTotalTimeText("0:00");
                    }
                    else {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }

                    // The progress loop is started only while playing; paused state is left to the
                    // blinker.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio620745.this.progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user seek, and only when this list is playing; the time
                // label follows the thumb while a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes from setProgress calls come with fromUser false, so they never
                        // reach seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null here, as this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The idle state also stops blinking and redraws the rows, so no row stays marked
                // as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only while playing and the service plays this list; in every other
     * case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinker and leaves the label visible, but only once the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The label is looked up on first use, and the text is dropped if it does not exist.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later checks and the saved state
     * see the intended text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the current index, checks through the adapter that the row has an item, hands the list
     * to the service and starts playback at that index. If the service is not bound yet, it binds
     * with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Needs recyclerView; the item comes from the adapter, not from the playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setReloadPending(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, Audio620745.this, audioService.getClass());
                playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Cleared so the next setTitleText looks the title view up again.
                titleView = null;
                // When not bound, updatePlaybackUi runs later from onServiceConnected.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, with the given age limit in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.action.LOAD",
                null, this, Audio620745_PlaylistManager.class);
        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME", "Audio620745_playlist.json");
        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Builds an empty list with this screen's name, modes and owner, hands it to the manager, and
     * asks the manager to fill it from the four resource arrays and save it afterwards. The
     * refresh progress shows until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.norvovex.kumpulanlaguultraman.Audio620745.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio620745_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio620745/playlist_1068363_591227_620745";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Playlist list = builder.build();
        // The manager takes the list from its static field; the intent carries only resource ids,
        // the file name and the save flag.
        Audio620745_PlaylistManager.setCurrentPlaylist(list);

        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620745_track_files);
        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620745_track_titles);
        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620745_track_descriptions);
        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620745_track_types);
        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME", "Audio620745_playlist.json");
        // Saving after expansion means the next load can read the file instead of expanding again.
        serviceIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Shown now, or deferred through startProgressWhenReady if the menu does not exist yet.
        showRefreshAction();
    }

    /**
     * Starts a cache scan, creates the adapter or gives it the new list, restores the saved scroll
     * row, and applies any pending auto-play once the service is bound.
     */
    private void refreshList() {
        // The scan starts only when the cache service and the playlist are both present.
        startCacheSync();
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as context and as both row
            // listeners; later calls only swap its list.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new
                        PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio620745);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll row is applied after the adapter has its list.
            restoreScrollPosition();

            // Auto-play needs both the list and the service; if the service is not bound yet,
            // onServiceConnected applies it.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                    // Plays only if the service is stopped, or paused on another list. Example:
                    // service paused on this same list, so nothing plays, but the auto-play
                    // request is used up all the same.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }
    }

    /**
     * Static entry point that takes the activity explicitly and forwards to the instance method,
     * which posts the dialog work to the UI thread.
     */
    static void showTrackInfo(Audio620745 activity, AudioItem item, ContentResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Sets every track-info text field to an empty string; the scroll offset and showingTrackInfo
     * are left alone.
     */
    static void clearTrackInfo(Audio620745 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    static void resetTrackInfoScroll(Audio620745 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Forgets the lookup and its item without cancelling the task.
     */
    static void clearTrackInfoRequest(Audio620745 activity) {
        activity.loadTask = null;
        activity.pendingItem = null;
    }
}
