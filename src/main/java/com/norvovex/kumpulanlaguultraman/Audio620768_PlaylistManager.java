/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * instance field and in private SharedPreferences, which the static query methods read so callers
 * can check progress without a service instance. The working playlist lives in a static field: a
 * successful load or expand sets it just before broadcasting, and expand and save take it as
 * input, so one of those (or setCurrentPlaylist) must come first. Cancel requests skip the queue
 * in onStartCommand, setting a flag and cancelling the active store or expander, which
 * onHandleIntent checks after its long steps.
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

public class Audio620768_PlaylistManager extends IntentService {

	/**
	 * Set by loadPlaylist and savePlaylist on the worker thread; volatile because onStartCommand
	 * and onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	
	/**
	 * Replaced for each expand request and cancelled from the main thread; onHandleIntent checks
	 * it after expand returns.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private static Playlist currentPlaylist;
	
	/**
	 * Last status passed to setStatus; broadcastPlaylistNotLoaded and broadcastError send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set by a cancel request and never cleared, so it applies to every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_PREFIX = "com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME";
	
	/**
	 * Zero or negative turns off the staleness check in loadPlaylist; when the extra is missing,
	 * one day is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The preference file name is ACTION_PREFIX without its trailing dot.
	 */
	private static final String PREFERENCES_PLAYLIST_MANAGER = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	private static final String PREF_STATUS = "STATUS";
	
	public Audio620768_PlaylistManager() {
		super("Audio620768_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Max age 0 means loadPlaylist accepts the stored playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio620768_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value rather than the instance field, so it works from any component,
	 * and gives UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each branch sets a starting status, does its work, then sets a final status and broadcasts
	 * the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			String filename;
			long maxAgeMillis;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any store is created, with
				// ERROR_LOADING in the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancel flag overrides the load result, so a playlist already read is dropped
				// without a loaded broadcast.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist means stale, not found or failed, and the not-loaded broadcast
				// carries the status loadPlaylist left.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = playlist.id;
				}
				// Missing ids default to 0; the four arrays are passed to expand in this order.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is only considered for a non-empty filename; a null name still reads the
				// flag, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) 
					? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false; 
				// A cancel that arrived before expansion started skips the resource reads.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the source playlist's settings onto the expander so the built
							// playlist keeps them.
							playlistExpander.maxDuration = playlist.maxDuration;
							playlistExpander.padToDuration = playlist.padToDuration;
							playlistExpander.persistent = playlist.persistent;
							playlistExpander.options = playlist.options;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// with the id captured earlier even if expand returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						// Runs on this same worker thread, so the status moves on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}	else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} 				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running in onHandleIntent. The cancel intent is still passed to super and later ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING; only a completed save reaches SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the age is measured from when the request began.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long lastModified = playlistStore.timestamp;
					long timeDiff = currentTimeMillis - lastModified;
					boolean useMax = maxAgeMillis > 0;
					// Example: maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms earlier
					// gives a timeDiff over the limit, so the status is STALE and null is
					// returned. A timestamp later than now gives a negative diff, which is also
					// stale.
					if (useMax && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers can fetch the playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Filename and id are added only when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Every change is written through to preferences so that the static getStatus queries see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step or broadcast.
				editor.commit();
			}
		}
	}
	
}
