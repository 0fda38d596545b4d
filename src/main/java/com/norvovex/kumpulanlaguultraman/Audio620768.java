/*
 * Runs a playlist screen that shows the tracks, play/pause/seek controls and a track-info dialog,
 * and drives a bound audio service and a bound cache service. The playlist is built directly from
 * resource arrays, or it is loaded or expanded by the playlist manager service, which broadcasts
 * the result back. PlaylistManagerReceiver then replaces the local playlist, syncs it into the
 * audio service and refreshes the list. Button taps and context-menu items become intents for the
 * audio, cache or ringtone service. The ringtone path is gated by write-settings and storage
 * permission, and pendingRequestCode/pendingTrackIndex carry the choice across dialogs and
 * permission results. Shuffle and repeat modes persist in shared preferences and are mirrored into
 * the playlist, the service and the indicator buttons, while CacheSyncTask reconciles each track's
 * cache entry with files on disk and with playback state.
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
import android.support.v4.content.ContextCompat;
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

/**
 * The activity is its own click, row-click and row-context-menu listener: refreshList passes
 * `this` three times to the PlaylistAdapter, and onCreate attaches it to every control button.
 */
public class Audio620768 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	// Dialog IDs
	protected static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed-dialog ids used with showDialog/removeDialog; onCreateDialog and onPrepareDialog
	 * switch on these two values, and any other id goes to the superclass.
	 */
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The last text passed to setTitleText, kept even when the title view is missing. It is saved
	 * and restored across recreation, and updateControls and the receivers compare it with the
	 * no_track string to decide whether to overwrite it.
	 */
	private String statusText;

	/**
	 * Set only when playerConnection connects and cleared in onDestroy. Binding is asynchronous,
	 * so almost every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is created and registered in onStart only while null, then unregistered and
	 * nulled in onStop, so null here also means "not registered".
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private static boolean enabled = true;
	/**
	 * -1 means no index has been picked yet. onCreate picks one once per instance, and the share
	 * actions use it for the fallback name when there is no share text.
	 */
	int defaultNameId = -1;

	/**
	 * Request codes 1, 2 and 3 mean ringtone, notification and alarm, matching the context-menu
	 * group ids. The pending fields are stored before the check so that the dialog callbacks and
	 * onRequestPermissionsResult can still read them after this method returns.
	 */
	private void setWithPermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		// Already granted: act now and clear the pending state. Otherwise the work resumes in
		// onRequestPermissionsResult, which reads pendingTrackIndex.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 1:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			// Clear pending state
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			// The platform returns true here when the user has denied the permission before
			// without choosing not to be asked again, so an explanation is shown before asking
			// again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@SuppressWarnings(value={"SYNTHETIC_ACCESS"})
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field rather than the parameter because this runs later
							// from the dialog; the permission result is routed by this same code
							// to the matching ringtone type.
							ActivityCompat.requestPermissions(Audio620768.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						// Cancel, and any other button value, drops the pending request so a later
						// permission result cannot act on a stale track index.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Clear pending state
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Clear pending state
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The request code doubles as the permission request code, which
				// onRequestPermissionsResult maps to a RingtoneManager type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
	 * is no older than maxAge milliseconds. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter starts
	 * expandPlaylist.
	 */
	private void requestLoad(final long maxAge) {
		Intent intent = new Intent("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.action.LOAD", null, this, Audio620768_PlaylistManager.class);
		intent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME", "Audio620768_playlist.json");
		intent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@SuppressWarnings(value={"synthetic-access"})
	private void showTrackInfo(final AudioItem item, final ContentResult result) {
		loaderTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The dialog work is posted to the handler, which was created with the activity, so it
			// runs on the UI thread even if the caller is a background callback.
			handler.post(new Runnable(){
				@Override
				@SuppressWarnings(value={"synthetic-access"})
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// are never on screen together.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcast = "";
					// ContentResult.empty() marks "no data" and is compared by reference. Only a
					// real result adds the stream title and the listener and bitrate lines.
					if (result != null && result != ContentResult.empty()) {
						String separator = System.getProperty("line.separator");
						if (result.getNowPlaying().length() > 0 ) {
							// Example: item title "Radio One" and now-playing text "Song A" give
							// "Radio One", a blank line, then "Song A"; an empty now-playing text
							// leaves just the item title.
							trackInfoTitle = item.title + separator + separator + result.getNowPlaying();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online text; the remaining four lines show
						// current/unique listeners, peak listeners, maximum listeners and bitrate,
						// each on its own line.
						shoutcast =
							getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ separator + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
							+ separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
							+ separator + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
							+ separator + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					
					// Stream info has no tags, so artist, album and year are emptied and
					// onPrepareDialog hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll offset is reset so a newly opened dialog starts at the top rather
					// than where a previous one was left.
					trackInfoScrollY = 0;
					
					// onPrepareDialog fills the views only while this flag is true; the dialog's
					// OK and cancel handlers set it back to false.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only retints the current drawable, while every other mode also resets the drawable
	 * to the plain shuffle icon and uses the inactive tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@SuppressWarnings(value={"synthetic-access"})
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastString) {
		final Playlist currentPlaylist = playlist;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					// With no local playlist there is nothing to compare against, so the service
					// playlist is always shuffled.
					if (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true) {
						servicePlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is on disk before the toast appears
				// and before any later read of the preferences.
				prefsEditor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain repeat drawable with the active
	 * tint, and OFF or any other value the plain drawable with the inactive tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@SuppressWarnings(value={"synthetic-access"})
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int rotation = -1;

	@SuppressWarnings(value={"synthetic-access"})
	private final void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Pause is shown only when the service is playing and is playing this screen's playlist; in
	 * every other case the play button is shown. Both views are looked up once and cached.
	 */
	private void updatePlayPause(final boolean playing) {
		boolean showPause = false;
		if (playing && isPlayingCurrentPlaylist()) {
			showPause = true;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Volatile because it can be read from another thread. A live stream whose URI equals this
	 * value skips the stream lookup in onPrepareDialog and goes straight to an empty result.
	 */
	volatile String lastBad7Html;
	/**
	 * False for a null URI and for the URL held in lastBad7Html, which survives restarts through
	 * saved state.
	 */
	private boolean isNewUrl(final String contentUri) {
		return contentUri != null && !contentUri.equals(lastBad7Html);
	}

 	/**
 	 * -1 in either field means no ringtone request is pending. They are shared by
 	 * setWithPermission, requestWriteSettings, their dialog callbacks, onActivityResult and
 	 * onRequestPermissionsResult.
 	 */
 	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * From Android M on, changing system sounds needs the write-settings grant, which is given on
	 * a system settings screen rather than in a runtime dialog. After confirmation this opens that
	 * screen with request code 50, and onActivityResult checks again and resumes through
	 * setWithPermission with the saved values.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
			@Override
			@SuppressWarnings(value={"SYNTHETIC_ACCESS"})
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings page for this app directly instead of the
					// list of all apps.
					intent.setData(Uri.parse("package:com.norvovex.kumpulanlaguultraman"));
					Audio620768.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Clear pending state
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			@SuppressWarnings(value={"SYNTHETIC_ACCESS"})
			public final void onCancel(DialogInterface dialog) {
				// Clear pending state
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@SuppressWarnings(value={"synthetic-access"})
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;
	
	/**
	 * Both colors start equal; applyThemeColors recomputes them from the toolbar theme or the
	 * swatch color.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * -1 means no color was supplied: the active color is then the primary color of the toolbar
	 * theme, and stays unchanged if that theme attribute is missing. The inactive color is the
	 * theme's overlay of the active color, or equals it when there is no theme. Playback controls,
	 * title and times get the active color; shuffle and repeat start inactive and are retinted by
	 * their own update methods.
	 */
	private void applyThemeColors(int toolbarAccentColor) {
		if (toolbarAccentColor == -1) {
			int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				toolbarAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarResId));
				activeColor = toolbarAccentColor;
			}
		} else {
			activeColor = toolbarAccentColor;
		}
		
		inactiveColor = activeColor;
		// The theme is resolved again here because the first lookup happens only in the -1 branch.
		int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarResId != 0) {
			inactiveColor = ThemeUtils.getOverlayColor(ThemeUtils.resolveTheme(this, toolbarResId), activeColor);
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, item not a live
	 * stream, and telephony present when the type is ringtone. Each failure shows a long toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the type, and its
	 * results are broadcast to SetRingtoneReceiver.
	 */
	private void startSetRingtone(int index, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			Playlist list = playlist;
			if (list != null) {
				AudioItem listItem = null;
				if (list.isValidIndex(index)) {
					listItem = list.getItem(index);
				}
				if (listItem != null) {
					// Live streams are refused with a message naming the requested type, for
					// example the alarm label for TYPE_ALARM.
					if (listItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs a phone; notification and alarm sounds are
						// still allowed on devices without telephony.
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.norvovex.kumpulanlaguultraman.SetRingtoneService.AUDIO_ITEM", listItem);
							intent.putExtra("com.norvovex.kumpulanlaguultraman.SetRingtoneService.AUDIO_FOLDER", list.folder);
							intent.putExtra("com.norvovex.kumpulanlaguultraman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage unavailable, so the ringtone, notification
			// or alarm can not be set at this time.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The view is found once and cached; if the layout has no such view the text is silently
	 * dropped.
	 */
	private void setTotalTimeText(final String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	@SuppressWarnings(value={"synthetic-access"})
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Requires recyclerView, which onCreate sets; the item comes from the adapter, which holds
		// the same playlist that refreshList gave it.
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// The error count and reload flag are reset so an explicit user choice starts without
			// earlier failures counted against it.
			audioService.errorCount = 0;
			audioService.setReloadPending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Dropping the cached title view makes the next setTitleText look it up again.
			titleView = null;
			// When not yet bound, binding with the play intent triggers onServiceConnected, which
			// refreshes the controls; when bound, they are refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void setCurrentTimeText(final String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	/**
	 * Lower-casing "Audio" gives "audio", so this returns "audio_event".
	 */
	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by this screen are accepted; any other value
	 * throws IllegalArgumentException rather than returning an empty label.
	 */
	private String getTypeLabel(final int ringtoneType) {
		String typeString = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return typeString;
	}

	private TextView titleView;
	/**
	 * statusText is updated even if the view cannot be found, so saved state and later comparisons
	 * still see the latest text.
	 */
	private void setTitleText(final String titleString) {
		statusText = titleString;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleString);
		}
	}

	/**
	 * Builds share text from the title plus whichever of album, artist and genre are non-empty, in
	 * that order. Example: title "Song", empty album, artist "Band", genre "Rock" gives "Song
	 * (Band, Rock)". Remote items add a space and the URI. With no title the URI alone is used.
	 * The result always goes through the listening_to format string.
	 */
	private String describeItem(final AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String genre = item.genre;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);
				if (hasAlbum || hasArtist || hasGenre) {
					text = item.title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasGenre) {
							text += ", " + genre;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasGenre) {
							text += ", " + genre;
						}
					} else if (hasGenre) {
						text += genre;
					}
					text += ")";
				} else {
					text = item.title;
				}
				if (item.isRemote()) {
					boolean needsSpace = (text.length() > 0);
					if (needsSpace) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Set false in onCreate; when true, refreshList or onServiceConnected plays track 0 once both
	 * the playlist and the service exist.
	 */
	private boolean autoStartPending;
	/**
	 * Row index from the "AutoPlayTrack" start extra, -1 for none. Whichever of refreshList or
	 * onServiceConnected first has both the playlist and the service consumes it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the track data must be loaded or expanded by the playlist manager service rather
	 * than built directly from resources; it is kept in saved state and controls saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true when a non-configuration instance is retained and false again in onPause.
	 */
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private Playlist playlist;
	/**
	 * Set when cacheConnection connects and cleared in onStop; CacheSyncTask and the context-menu
	 * handlers check it for null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * All three receivers are registered with this manager, so they receive only broadcasts sent
	 * inside this app's process.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Registers an empty playlist description (name, type, current modes, owner class) as the
	 * manager's current playlist, then sends EXPAND with the resource ids of four parallel arrays
	 * of files, titles, descriptions and types. The manager is asked to save after expanding and
	 * reports PLAYLIST_EXPANDED. The refresh animation runs until that broadcast or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio620768_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio620768/playlist_1068363_591227_620768";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getCurrentShuffleMode();
		builder.repeatMode = getCurrentRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio620768_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620768_track_files);
		playlistIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620768_track_titles);
		playlistIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620768_track_descriptions);
		playlistIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620768_track_types);
		playlistIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME", "Audio620768_playlist.json");
		playlistIntent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	/**
	 * Starts a cache sync, creates the adapter on first use or swaps in the current playlist,
	 * restores the scroll position, and then consumes any pending autoplay request.
	 */
	private void refreshList() {
		startCacheSync();
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620768));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only if the service is stopped, or paused on a different
				// playlist. Example: autoPlayTrack 3 while the service is paused on this same
				// playlist leaves playback alone, but autoPlayTrack is still reset to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoStartPending) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				return; // neither autoPlayTrack nor autoStartPending was set
			}
			// Reached after either autoplay branch, so a pending auto-start is used at most once.
			autoStartPending = false;
		}
	}

	/**
	 * A named preference file holds the shuffle and repeat modes, kept apart from the activity's
	 * own preferences, which hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.norvovex.kumpulanlaguultraman.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. getSavedRepeatMode returns OFF when the key is missing and null
	 * only when no preferences object is returned, so the playlist and service fallbacks run only
	 * in that case.
	 */
	private Playlist.RepeatMode getCurrentRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (for example an empty list) stored as
	 * 0, plus the playlist's playback state name and current index. commit writes synchronously,
	 * which matters because this runs from onPause.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Same order as getCurrentRepeatMode: saved preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The stored text is turned back into the enum with valueOf, which throws
	 * IllegalArgumentException if it is not the name of a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// PLAYLIST_MODE holds the shuffle mode name, written by setShuffleMode; SEQUENTIAL is the
		// default when it is absent.
		return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	/**
	 * Scrolls back to the row saved by saveListPosition, or row 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and Playlist.isSameAs says the
	 * service is on this screen's playlist; most UI updates and receiver handling depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
	}

	/**
	 * bindRequested is set before bindService returns so onStart does not bind twice while a
	 * connection is pending; onStop unbinds if either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Below Android M the write-settings grant does not exist, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
	 * blocks ringtones.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view as the progress indicator. Before the options menu
	 * exists, progressPending is set instead and onCreateOptionsMenu starts it; the flag is also
	 * saved across recreation.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// The action item is not available yet; start once the menu is created.
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Always clears progressPending, so a menu created later will not start the animation again.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	private SeekBar seekBar;
	/**
	 * Re-finds the seek bar on every call. When the service is on this playlist it enables the
	 * bar, sets max to the duration, fills times and title, schedules the position updater while
	 * playing and installs the seek listener. Otherwise everything is reset to zero and no_track,
	 * blinking stops and the rows redraw.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown one only if nothing meaningful is shown
					// yet, so an error text set earlier is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					// A position of -1 is shown as 0:00, and the same rule applies to the total
					// time below.
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// The updater reposts itself every second while playing and stops on its
						// own once the service no longer reports playing.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Programmatic setProgress calls also reach this method with fromUser
						// false and are ignored; a user drag seeks only when the service is on
						// this playlist, but the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				resetBlink();
				// Rows are redrawn so any now-playing marking in the list is cleared along with
				// the controls.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the playlist object to the manager through a static setter, then asks it to write the
	 * JSON file. The PLAYLIST_SAVED broadcast that follows takes no action in
	 * PlaylistManagerReceiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.action.SAVE", null, this, Audio620768_PlaylistManager.class);
		intent.putExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.FILENAME", "Audio620768_playlist.json");
		Audio620768_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stopping the blinker mid-cycle could leave the time hidden, so the view is forced visible
	 * again.
	 */
	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs the cache service to map a cached file name to its local path; a null or empty name
	 * counts as not present.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Moves the service onto a freshly loaded playlist without losing its place. When the service
	 * list differs in content from the field, which callers have already set to newPlaylist, the
	 * service's current index is kept if it still matches the playing item; otherwise the item is
	 * looked up in the new list, first as an item and then by URI. A service list for a different
	 * playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// The service is playing some other playlist, so neither its playlist nor
						// its playback state is changed.
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// Try matching by URI
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's cursor
					// where it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						// Advance the list to the current track
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied so the new list reports playing or paused just as
				// the service does.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * On connect, the playlist is exchanged: if the service already holds the same non-empty
	 * playlist, this screen adopts the service's object so both see one cursor; if the service's
	 * list is null or empty it is given ours. A different non-empty service playlist is left
	 * alone. Any pending autoplay is then consumed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings({"rawtypes", "unchecked"})
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateControls();
			// If paused, start blinking the current time.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (Audio620768.this.playlist != null && audioService != null) {
				// Update the playlist reference from the service
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Audio620768.this.playlist.isSameAs(playlist)) {
						Audio620768.this.playlist = playlist;
						audioService.errorCount = 0;
						audioService.setReloadPending(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					// The service has no playlist yet, so we pass it ours.
					audioService.setPlaylist(Audio620768.this.playlist);
					audioService.errorCount = 0;
					audioService.setReloadPending(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}

			// Make sure we have the latest shuffle and repeat settings.
			updateShuffleIndicator(getCurrentShuffleMode());
			updateRepeatIndicator(getCurrentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The platform calls this only when the service goes away unexpectedly, not on
			// unbindService, so onStop clears the flags itself.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at its shared cache file, given this screen's own
	 * cache file through mergeAndDelete, and then a sync runs, so the first sync already sees the
	 * state after the merge.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings({"rawtypes", "unchecked"})
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// set file with Cache which is used by this app
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio620768_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * At most one sync runs: startCacheSync cancels the previous task before starting another, and
	 * onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	private CacheController cacheController;

	/**
	 * Runs the cache sync once both the cache service and the playlist are there; a sync still
	 * running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	@Override
	public final void onRowClick(int index) {
		// A negative index, such as a row with no adapter position, is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check in
			// startSetRingtone.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// CacheMenu adds the cache-related entries for this item, given both services and
				// the playlist.
				CacheMenu.addItems(menu, index, item, cacheService, audioService, playlist);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio620768_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Clear pending state
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist it moves the track itself; otherwise only the
			// local cursor moves and the rows redraw, with no playback started.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The button toggles: SEQUENTIAL goes to SHUFFLE and any other mode goes back to
			// SEQUENTIAL.
			if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Example: from ONE_TRACK a tap
			// sets ALL_TRACKS and shows the repeating_all_songs toast.
			switch (getCurrentRepeatMode()) {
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
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
		// starts the actual lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					// trackInfoItem is also written to saved state, so a recreate during the
					// lookup starts it again.
					trackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// Write-settings is checked first; setWithPermission then checks the storage
				// permission, so up to two grants are collected in turn.
				if (canWriteSettings()) {
					setWithPermission(1, itemId);
				} else {
					requestWriteSettings(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setWithPermission(2, itemId);
				} else {
					requestWriteSettings(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setWithPermission(3, itemId);
				} else {
					requestWriteSettings(3, itemId);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						String shareText = describeItem(selectedItem);
						// describeItem returns text wrapped in the listening_to string; the
						// fallback uses the picked default name instead.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, DefaultNameProvider.getName(this, defaultNameId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 11:
			// Download the track and play it once it is cached
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				// Only cacheable, non-live items can be downloaded and then played.
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next(),
					// because PendingIntents with the same code and an equal intent would be
					// treated as the same one and share extras.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.norvovex.kumpulanlaguultraman.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYLIST_MANAGER_PREFIX", Audio620768_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.TITLE", title);
					}
					Intent loadIntent = Audio620768_PlaylistManager.createLoadIntent(this, "Audio620768_playlist.json");
					// The nested PendingIntent reloads this playlist's JSON file, so the play
					// request can rebuild the playlist if the service does not hold it.
					playIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// A bound cache service is called directly; otherwise the download is sent
						// as an intent with the same URI, autoplay flag and play intent, which
						// also starts the service.
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventAction();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download the track without playing it
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
					// Group 12 downloads without autoplay: the same intent path as above when
					// unbound, a direct enqueue when bound.
					if (cacheService == null) {
						Intent downloadIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.enqueueDownload(selectedItem.uri);
					}
				}
			}
			break;
		case 13:
			// Cancel needs a bound cache service; when it is not bound, this does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			getEventAction();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; otherwise the request is ignored.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.errorCount = 0;
				audioService.setReloadPending(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.errorCount = 0;
				audioService.setReloadPending(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Rewind the track to its beginning
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current playing track the service seeks to 0 and the saved progress is
				// cleared; for any other row only the cache's saved progress for its URL is reset.
				// Rows redraw only if something changed.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.errorCount = 0;
					audioService.setReloadPending(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUrl(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					// Delete goes through an intent when the cache service is not bound, otherwise
					// through a direct call.
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCached(selectedItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	@SuppressWarnings(value={"synthetic-access"})
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio620768_activity_title);

		ViewStub musicControlsView = findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.music_controls);
			// View.NO_ID makes the inflated view keep the id from its own layout instead of taking
			// one from the stub.
			musicControlsView.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsView.inflate();
			// When inflation returns nothing, the stub is hidden so no empty space is left.
			if (inflatedView == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}

		// Setup play button
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Setup pause button
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Setup prev button
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Setup next button
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Setup the shuffle indicator / button
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		// Setup the repeat indicator / button
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// Setup the indicator view as a button
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// The rows do not change the RecyclerView's own size, so adapter changes skip a full
		// relayout of the list.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameId == -1) {
			// Picked only while still -1, so one instance keeps the same default name.
			defaultNameId = DefaultNameProvider.pickNameIndex(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// A non-null saved trackInfoItem means a lookup was running when state was saved.
			showingTrackInfo = savedInstanceState.getBoolean(Audio620768.SAVED_SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(Audio620768.SAVED_LAST_BAD7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(Audio620768.SAVED_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(Audio620768.SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(Audio620768.SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(Audio620768.SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(Audio620768.SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(Audio620768.SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(Audio620768.SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(Audio620768.SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(Audio620768.SAVED_STATUS_TEXT);
			// The restored title is pushed into the view right away, before any service update
			// arrives.
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(Audio620768.SAVED_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(Audio620768.SAVED_NEED_REFRESH_ACTION_ITEM);
			playlistExpandable = savedInstanceState.getBoolean(Audio620768.SAVED_PLAYLIST_IS_EXPANDABLE);
		}
		
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-start is off by default on this screen; only an explicit AutoPlayTrack extra plays
		// on open.
		autoStartPending = false;

		// True only on a fresh start; after recreation the saved flags are kept as they are.
		boolean refreshPlaylist = (savedInstanceState == null);
		
		// Load an existing playlist or create a new playlist from this activity's data.
		if (!Audio620768_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio620768_track_types, R.array.Audio620768_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Age limit in milliseconds: 0 when track info was open or loading, otherwise one
				// day.
				requestLoad(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Non-expandable data is read straight from the four parallel resource arrays,
				// shown at once and then saved through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio620768/playlist_1068363_591227_620768";
				Playlist.PlaylistBuilder data = builder.fromResources(this, R.array.Audio620768_track_files, R.array.Audio620768_track_titles, R.array.Audio620768_track_descriptions, R.array.Audio620768_track_types);
				data.type = Playlist.PlaylistType.AUTOMATIC;
				data.shuffleMode = getCurrentShuffleMode();
				data.repeatMode = getCurrentRepeatMode();
				data.ownerClass = getClass().getName();
				playlist = data.build();
				refreshList();
				savePlaylist();
			}
		} else {
			// While the manager is busy, only a fresh start recomputes the expandable flag; the
			// receiver supplies the playlist when the manager finishes.
			if (refreshPlaylist) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio620768_track_types, R.array.Audio620768_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio620768_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
		
		// Determine initial screen rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take colors from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * All four start true; they decide which context-menu entries are offered and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the options-menu share item is always shown as an action; when false it is
	 * removed.
	 */
	private boolean shareInMenu = true;

	// Dialog members
	String trackInfoAlbum;
	/**
	 * The dialog text fields are saved and restored across recreation, so a reopened dialog shows
	 * the same content without a new lookup.
	 */
	String trackInfoArtist;
	String trackInfoDescription;
	AudioItem trackInfoItem;

	String trackInfoShoutcast;
	int trackInfoScrollY;
	String trackInfoTitle;

	String trackInfoYear;
	/**
	 * Inflated anew each time onCreateDialog builds the track-info dialog; onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;

	// Dialog flags
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder =
				new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener(){
					@SuppressWarnings(value={"synthetic-access"})
					@Override
					public final void onClick(DialogInterface d, int which) {
						showingTrackInfo = false;
					}
				}
			);
			builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					@SuppressWarnings(value={"synthetic-access"})
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}
			);
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@SuppressWarnings(value={"synthetic-access"})
					@Override
					public final void onCancel(DialogInterface canceled) {
						// Nothing is cancelled when no lookup is recorded; in that case the dialog
						// is simply dismissed by the cancel.
						if (loaderTask != null) {
							loaderTask.cancel(true); loaderTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Show the options menu
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
	}

	@Override
	public void onDestroy() {
		if (loaderTask != null) {
			loaderTask.cancel(true);
			loaderTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// The current index is -1 when no track is selected, which shows the no_current_track
			// toast instead of scrolling.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// The repeat items count as handled only when a playlist exists; otherwise the
			// superclass is given the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String shareText = "";
			// Share text comes from the service's now-playing text, skipping the no_track
			// placeholder, plus the URI of a remote current item; without a track it describes the
			// playlist's current item; if still empty, the default name is used.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += nowPlayingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeItem(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, DefaultNameProvider.getName(this, defaultNameId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				// route to service
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// Items not handled here are still offered to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Save current list position
		saveListPosition();
		retained = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown. For track info, every section with empty
	 * text is hidden along with its heading and rule. showTrackInfo (stream info) sets artist, album
	 * and year to empty, so those three show only for tags.
	 */
	@Override
	@SuppressWarnings(value={"synthetic-access"})
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Filling is skipped when showingTrackInfo is false or the view has not been inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text rather than a
					// blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistRule != null) { artistRule.setVisibility(View.VISIBLE); }
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistRule != null) { artistRule.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumRule != null) { albumRule.setVisibility(View.VISIBLE); }
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumRule != null) { albumRule.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearRule != null) { yearRule.setVisibility(View.VISIBLE); }
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearRule != null) { yearRule.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastRule != null) { shoutcastRule.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastRule != null) { shoutcastRule.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descRule = trackInfoView.findViewById(R.id.description_line);
				TextView descText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) { descHeading.setVisibility(View.VISIBLE); }
					if (descRule != null) { descRule.setVisibility(View.VISIBLE); }
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// The scroll offset is restored only when a description is shown, and it
						// is posted so it runs after the dialog lays out its content.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@SuppressWarnings(value={"synthetic-access"})
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) { descHeading.setVisibility(View.GONE); }
					if (descRule != null) { descRule.setVisibility(View.GONE); }
					if (descText != null) { descText.setVisibility(View.GONE); }
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Picks a loader by item type. Live streams use StreamInfoTask (reporting through
			// showTrackInfo) unless the URL equals lastBad7Html, which goes straight to an empty
			// result. Assets open a file descriptor, and everything else uses UrlInfoTask; both
			// report their tags through Audio620768TrackInfoCallback.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// isNewUrl is false for a null URI and for the lastBad7Html URL, and those
					// cases go straight to an empty result.
					if (isNewUrl(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio620768ContentListener(this, item), new Audio620768TrackErrorRunnable(this));
						loaderTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ContentResult.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback callback = new Audio620768TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						loaderTask = assetTask;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or empty folder
							// leaves the URI as it is.
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							// openFd throws IOException for a missing asset and for one stored
							// compressed in the package.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							// Null out the loader task and item reference.
							loaderTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// The item is still reported through the handler so the progress
								// dialog is closed and the failure is shown.
								handler.post(new Audio620768TrackInfoRunnable(this, item));
							}
						}
					} else {
						UrlInfoTask fileTask = new UrlInfoTask(callback);
						loaderTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item is recorded, for example after it was cleared, so the progress dialog is
				// just removed.
				if (handler != null) {
					handler.post(new Runnable(){
						@SuppressWarnings(value={"synthetic-access"})
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				int shuffleModeItemId = (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleModeSubitem = shuffleModeSubmenu.findItem(shuffleModeItemId);
				if (shuffleModeSubitem != null) {
					shuffleModeSubitem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (getCurrentRepeatMode()) {
				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatModeSubitem = repeatModeSubmenu.findItem(repeatModeItemId);
				if (repeatModeSubitem != null) {
					repeatModeSubitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	@SuppressWarnings(value={"synthetic-access"})
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Clear pending state
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio620768_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Saved state keys
	protected static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * Keys for the Bundle written by onSaveInstanceState and read back in onCreate.
	 */
	protected static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	protected static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	protected static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	protected static final String SAVED_NEED_REFRESH_ACTION_ITEM = "NeedRefreshAction";
	protected static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	protected static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	protected static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	protected static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	protected static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	protected static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	protected static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	protected static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	protected static final String SAVED_STATUS_TEXT = "StatusText";

	@SuppressWarnings(value={"synthetic-access"})
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(SAVED_LAST_BAD7_HTML, lastBad7Html);
		savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION_ITEM, needRefresh);
		savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@SuppressWarnings(value={"synthetic-access"})
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// A connection already made or still pending is not requested again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.norvovex.kumpulanlaguultraman.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Started as well as bound, so downloads still finish and get recorded after this screen stops.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// bindService returns whether the binding was set up, so a failed bind leaves
			// cacheBound false and the next onStart tries again.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.norvovex.kumpulanlaguultraman.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.norvovex.kumpulanlaguultraman.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.norvovex.kumpulanlaguultraman.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.norvovex.kumpulanlaguultraman.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is busy, since an expanding playlist is saved by the manager
		// itself.
		if (playlistExpandable && !Audio620768_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true); cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			// A change such as a delete is written to the index before the screen lets the service go.
			Intent saveIntent = new Intent("com.norvovex.kumpulanlaguultraman.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			// ONLY_IF_CHANGED asks the cache service to write its index only when something
			// changed since the last save.
			saveIntent.putExtra("com.norvovex.kumpulanlaguultraman.extra.ONLY_IF_CHANGED", true);
			startService(saveIntent);
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver); setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver = null;
		}
		// The cached views are dropped so they are looked up again after the screen restarts.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private int toolbarColor;
	@SuppressWarnings(value={"synthetic-access"})
	@Override
	protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControlsContainer = findViewById(R.id.music_controls);
			if (musicControlsContainer != null) {
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reads the position once per run, updates the bar and the time label, and reposts itself
	 * after 1000 ms only while the service reports playing. It does nothing once the service or
	 * the seek bar is gone.
	 */
	private Runnable positionUpdater = new Runnable() {
		@SuppressWarnings(value={"synthetic-access"})
		@Override
		public void run() {
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each blinker tick flips the current-time view between visible and invisible; the Paused
	 * state starts it and resetBlink stops it and leaves the view visible.
	 */
	private boolean blinkOn = false;
	private Blinker blinker = new Blinker(new Runnable() {
		@SuppressWarnings(value={"synthetic-access"})
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist.
	 * STATE_CHANGED maps the state name with valueOf and updates title, buttons, seek bar and
	 * blinking for each state, then redraws the rows. The handler also follows position updates,
	 * now-playing text and errors; TRACK_CHANGED leads to no action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.norvovex.kumpulanlaguultraman.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.STATE");
				intent.getIntExtra("com.norvovex.kumpulanlaguultraman.extra.PLAYER_TYPE", 0);
				// valueOf throws for a state name that is not a PlaybackState constant, and for a
				// missing one.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPause(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPause(false);
					resetBlink();
					// A stopped player blanks the title unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Playing:
					// Update track item
					updateControls();
					updatePlayPause(true);
					resetBlink();
					break;
				case Paused:
					updatePlayPause(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norvovex.kumpulanlaguultraman.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.norvovex.kumpulanlaguultraman.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.norvovex.kumpulanlaguultraman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Example: while the service is Stopped and the title
				// shows an earlier track name, new non-empty text is replaced by "" so the stopped
				// screen stays blank.
				if (nowPlaying == null || nowPlaying.length() == 0) {
 					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	 						nowPlaying = "";
	 					}
					}
				}
				setTitleText(nowPlaying);
			} else if (!"com.norvovex.kumpulanlaguultraman.broadcast.TRACK_CHANGED".equals(action)
					&& "com.norvovex.kumpulanlaguultraman.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
 			}
		}
	}

	/**
	 * LOADED and EXPANDED both replace the playlist while keeping the current shuffle and repeat
	 * modes, sync it into the service and refresh the list; LOADED also saves the result and
	 * refreshes controls and blinking. NOT_LOADED starts an expansion. An ERROR broadcast with
	 * ERROR_EXPANDING stops the refresh animation; SAVED and any other status take no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@SuppressWarnings(value={"synthetic-access"})
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, because it compares the service's list
				// with the old one; a service with no list also counts as active.
				boolean hasActivePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode tempRepeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode tempShuffleMode = getCurrentShuffleMode();
				Playlist newPlaylist = Audio620768_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The loaded list may carry other modes, so the modes that were in effect
					// before loading are written onto it.
					playlist.repeatMode = tempRepeatMode;
					playlist.shuffleMode = tempShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getCurrentShuffleMode());
					updateRepeatIndicator(getCurrentRepeatMode());
					savePlaylist();
					if (hasActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					// If paused, start blinking the current time.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed or too-old load falls back to expanding from resources, which ends in
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean hasActivePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode tempRepeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode tempShuffleMode = getCurrentShuffleMode();
				Playlist newPlaylist = Audio620768_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = tempRepeatMode;
					playlist.shuffleMode = tempShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getCurrentShuffleMode());
					updateRepeatIndicator(getCurrentRepeatMode());
					// The expanded playlist is not saved here, because expandPlaylist asks the
					// manager to save it after expanding.
					if (hasActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.norvovex.kumpulanlaguultraman.Audio620768.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.norvovex.kumpulanlaguultraman.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norvovex.kumpulanlaguultraman.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.norvovex.kumpulanlaguultraman.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Created along with the activity on the UI thread, so runnables posted to it, such as
	 * track-info results, run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs on a worker thread and reads the activity's playlist and services directly. For each
	 * track with a cache entry: a pinned entry whose file is gone or whose cache is disabled loses
	 * its flag; a DOWNLOADED entry gains the flag if its file exists or drops to NONE otherwise.
	 * When the audio service is known it also queues auto-downloads, marks stale PLAYING/STREAMING
	 * entries STOPPED and records the now-playing track's state. Returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio620768 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean anyItemChanged = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = AudioPrefs.isCacheEnabled();
				boolean cacheAutodownload = AudioPrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlaying;
					if (isPlayingThisPlaylist) {
						nowPlaying = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist an empty item is used as the
						// comparison, and stale playing entries are set to STOPPED.
						nowPlaying = AudioItem.empty();
					}
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						// Cancellation is checked once per row, so cancel(true) from
						// startCacheSync or onStop ends the loop early.
						if (this.isCancelled() == true) { break; }
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean thisIsNowPlaying = track.matches(nowPlaying);
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									// Example: a pinned entry whose file was deleted gives
									// fileExists false, so the flag is cleared, anyItemChanged
									// becomes true and the rows redraw afterwards.
									boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists == false) {
										// clear the flag, as the file is absent or cache is disabled
										activity.cacheService.setItemFlag(uri, false);
										anyItemChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
									anyItemChanged = true;
								}
								CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
								// QUEUED entries are sent to the download queue only when
								// auto-download is on and the track is cacheable and not a live
								// stream.
								if (cacheAutodownload && cacheItemStatus == CacheItem.CacheStatus.QUEUED) {
									if (track.isCacheable() && !track.source.isLiveStream()) {
										activity.cacheService.enqueueDownload(track.uri);
									}
								} else if (cacheItemStatus == CacheItem.CacheStatus.PLAYING || cacheItemStatus == CacheItem.CacheStatus.STREAMING) {
									if (!isPlayingThisPlaylist || !thisIsNowPlaying) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
										anyItemChanged = true;
									}
								}
							}
							// The now-playing track's status follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left unchanged when
							// stopped.
							if (isPlayingThisPlaylist && thisIsNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									anyItemChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
									anyItemChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the pin flag and the downloaded status are
					// reconciled; playback states stay as they are.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (this.isCancelled() == true) { break; }
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists == false) {
										// clear the flag, as the file is absent or cache is disabled
										activity.cacheService.setItemFlag(uri, false);
										anyItemChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
									anyItemChanged = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(anyItemChanged);
		}
		@Override
		protected final void onCancelled() {}
		@SuppressWarnings(value={"synthetic-access"})
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows are redrawn only for a sync that was not cancelled and changed at least one
			// entry.
			if (this.isCancelled() == false && changed.booleanValue() == true) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The running track-info lookup. It is cancelled by the progress dialog's cancel and by
	 * onDestroy, and cleared when results are shown or by clearTrackInfoRequest.
	 */
	TrackInfoTask loaderTask;

	/**
	 * Package-level entry point that takes the activity explicitly and forwards to the private
	 * showTrackInfo.
	 */
	static void showTrackInfo(Audio620768 activity, AudioItem item, ContentResult result) {
		activity.showTrackInfo(item, result);
	}

	/**
	 * Empties all six text fields, so onPrepareDialog hides every section and the title falls back
	 * to track_has_no_title.
	 */
	static void clearTrackInfo(Audio620768 activity) {
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	/**
	 * Puts the dialog back at its top for the next time it is shown.
	 */
	static void resetTrackInfoScroll(Audio620768 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Clears the same two fields showTrackInfo clears, so the next saved state records no lookup
	 * in progress.
	 */
	static void clearTrackInfoRequest(Audio620768 activity) {
		activity.loaderTask = null;
		activity.trackInfoItem = null;
	}
}
