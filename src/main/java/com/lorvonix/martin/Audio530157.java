/*
 * Runs an audio playlist screen: it builds or loads a playlist, hands it to a bound playback
 * service, and keeps the seek bar, title, buttons, rows and cache entries in step with that
 * service. The playlist comes from resource arrays or from a playlist manager service, which
 * answers through local broadcasts. onStart binds the playback and cache services and registers
 * the receivers. The connection callbacks hand the playlist over and start CacheSyncTask, and
 * playback broadcasts then drive the controls. The playlist, both service references and the
 * auto-play flags are shared by all these paths, and onStop undoes what onStart set up.
 */
package com.lorvonix.martin;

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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.ArrayList;

/**
 * The click role serves the transport and mode buttons wired in onCreate. The item-click role
 * plays a tapped row. The context-menu role builds a per-row menu whose item ids carry the row
 * position.
 */
public class Audio530157 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * One checker is shared by every instance; isParentReachable passes it this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate finds this class in the activity class array, and also stays -1 when
	 * the class is not listed; the share texts pass it to the label lookup.
	 */
	int activityIndex = -1;

	// Permission requests
	private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
	/**
	 * These codes serve twice: as the type argument of setSoundWithPermission and as the request
	 * code given to requestPermissions. onRequestPermissionsResult can therefore map a result
	 * straight back to a sound type.
	 */
	private static final int REQUEST_PERMISSIONS_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSIONS_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Both hold the sound request while a dialog or permission prompt is open. -1 means nothing is
	 * pending, and every result path resets them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingRequestIndex = -1;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The group id picks the handler in onContextItemSelected, while the item id carries the row
	 * position, so each group value must stay unique.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD_SELECTED = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_SELECTED = 14;
	private static final int MENU_GROUP_RESUME_SELECTED = 15;
	private static final int MENU_GROUP_PAUSE_SELECTED = 16;
	private static final int MENU_GROUP_STOP_SELECTED = 17;
	private static final int MENU_GROUP_RESET_SELECTED = 18;
	private static final int MENU_GROUP_DELETE_SELECTED = 19;

	/**
	 * Replaced from the stored preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the one on screen instead
	 * of queuing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Text and icon tint used until applyColorTheme derives a color from the toolbar theme or the
	 * toolbar swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators. applyColorTheme resets it from primaryColor
	 * before deriving an accent.
	 */
	private int secondaryColor = primaryColor;

	/**
	 * serviceBound flips in the connection callbacks. serviceBinding marks a bind that has already
	 * been requested, so onStart and playTrack do not bind twice before the callback arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Runs when the playback service binds. It refreshes the controls and then decides whether the
	 * service adopts this activity's playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance; it is read once here and
			// kept in audioService.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			// Runs before the playlist hand-off, so it shows the service's current state even when
			// the service plays another screen's playlist.
			updatePlaybackUi();

			// Start blinking if the current playlist is paused
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If playlist is loaded, set it into AudioService
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no tracks simply takes this playlist. Auto-start is off, so
				// nothing plays until a track is chosen.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// An AutoPlayTrack index from the launching intent wins over playFirstOnConnect.
				// Both are cleared so the forced start happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect) {
					playTrack(0);  // Play first track
					playFirstOnConnect = false;
				}
			}

			// The indicators are redrawn after the hand-off because getShuffleMode and
			// getRepeatMode may fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private FetchTask fetchTask;

	/**
	 * Runs when the cache service binds. It selects the cache file, merges this activity's own
	 * cache file if one exists, and then reconciles the playlist rows with the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.service.get();
			cacheServiceBound = true;

			// Switch to the appropriate cache
			// If switching from one cache to another, merge and save changes
			String cacheName = "audio_cache.dat";
			// The cache is switched only when the service holds a different one. From an unnamed
			// default it switches with true. From another named cache it first stores that cache
			// under its name and requests a save, so its changes are kept. With no cache loaded,
			// it just loads this one.
			if (cacheName.length() > 0) {
				if (cacheService.currentCache != null) {
					if (!cacheName.equals(cacheService.cacheName)) {
						if (cacheService.cacheName == null || cacheService.cacheName.length() <= 0) {
							// Switching from the default cache
							cacheService.switchCache(cacheName, true);
						}
						else {
							// Switching from the last activity-specific cache
							AudioCacheService.putCache(cacheService.cacheName, cacheService.currentCache);
							cacheService.requestSave(cacheService.cacheName);
							cacheService.switchCache(cacheName, false);
						}
					}
				}
				else {
					// No cache loaded yet
					cacheService.switchCache(cacheName, false);
				}
			}

			// Merge activity cache
			String activityCacheName = "Audio530157_cache.dat";
			// The activity cache is merged only when it exists and is not itself the loaded cache.
			// AudioCacheLoader is told to merge it and then delete it.
			if (activityCacheName.length() > 0 && !AudioCacheService.isNotFound(cacheService, activityCacheName)
					&& !activityCacheName.equals(cacheService.cacheName)) {
				// Launch AudioCacheLoader to merge the activity cache and delete it
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.lorvonix.martin.extra.FILENAME", activityCacheName);
				intent.putExtra("com.lorvonix.martin.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Bring this playlist's cache entries in line with the files and the player
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio530157.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// fetchTask is dropped together with the binding.
			cacheServiceBound = false;
			fetchTask = null;
		}
	};

	/**
	 * The activity's playlist. After a matching service connects, it can be the very object the
	 * service uses, so edits made here also change the service's copy.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Row index to start once the service is ready, taken from the AutoPlayTrack intent extra; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playing row 0 on connect. onCreate sets it false, and the connect and refresh paths
	 * clear it after use.
	 */
	private boolean playFirstOnConnect;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set once the playlist comes from a saved state or from the resource arrays. onStop saves and
	 * onRestart refreshes only when it is set.
	 */
	private boolean playlistExpandable;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Mirrors the text last given to the title view, even when the view is absent. It is compared
	 * with the no-track string and survives recreation through the saved state.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Each run flips the elapsed-time label between visible and invisible. startBlinking posts the
	 * runnable after the controller's interval; stopBlinking stops it and forces the label
	 * visible.
	 */
	private BlinkController blinker = new BlinkController(
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	/**
	 * Holds the visibility the next blink applies; it flips on every run.
	 */
	private boolean blinkVisible = false;


	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;


	//== Local Broadcasts ==========================================================================

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Redraws the transport from the service. With no service, or a service holding another
	 * playlist, it shows an idle state: a disabled bar, the play button, 0:00 times, the no-track
	 * title and a redrawn list. Otherwise it sets the bar range to the duration, fills the
	 * position and times, starts the progress loop when playing, installs the drag listener and
	 * picks the play or pause button. The seek bar is looked up on every call because onStop
	 * clears it.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// Returning here also skips installing the seek listener, so drags do nothing
				// while another playlist owns the service.
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when nothing or the no-track text is shown, so a
				// now-playing text set by a broadcast is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getTitle();
					setTrackTitle(title);
				}

				// Initialize progress bar and current time
				int position = audioService.getPosition();
				String currentTime = null;
				// The service reports -1 when it has no position; the bar and label then show 0.
				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);

				String totalTime = null;
				int duration = audioService.getDuration();
				if (duration != -1) totalTime = TimeFormatter.format(duration);
				else totalTime = "0:00";
				setTotalTime(totalTime);

				// Starts the progress loop. progressUpdater reposts itself each second only while
				// the service keeps playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist; the
						// time label follows the thumb in either case. Example: dragging to 75000
						// seeks there and shows that position formatted as time.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				}
			);

			// The pause button appears only when the service both plays and holds this playlist;
			// see updatePlayPauseButtons.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Turns playback broadcasts into UI changes. It is registered in onStart and removed in
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds a playlist matching this one, so
			// another screen's playback never changes these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.lorvonix.martin.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lorvonix.martin.extra.STATE");
				// STATE must be a PlaybackState name; valueOf throws for any other string.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Stopped resets the bar and time, shows the play button and stops blinking.
					// The title is blanked unless the no-track text is showing.
					case Stopped: {
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// Update track title
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");

						break;
					}

					// Preparing already shows the pause button, resets the bar and shows the new
					// title from the service.
					case Preparing: {
						// Update track title
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}

					// Playing rebuilds the whole transport, which also restarts the progress loop.
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Paused keeps the position and makes the elapsed time blink.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				// The list is redrawn after any state change so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorvonix.martin.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until updatePlaybackUi or a Stopped state has found
				// the seek bar. A missing extra reads as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lorvonix.martin.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.lorvonix.martin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.lorvonix.martin.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text. While playback is stopped, a real text
				// is replaced by an empty title once a track has been shown.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// If playback has stopped, only display No Track value if no track has started
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.lorvonix.martin.broadcast.TRACK_CHANGED".equals(action)) {
				// No action to take
			}
			else if ("com.lorvonix.martin.broadcast.ERROR".equals(action)) {
				// The error text replaces the title; a broadcast without the extra changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.lorvonix.martin.extra.ERROR_MESSAGE");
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lorvonix.martin.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action to take
			}
			else if ("com.lorvonix.martin.SetRingtoneService.ERROR".equals(action)) {
				// No action to take
			}
		}
	}

	/**
	 * Handles replies from the playlist manager service. Loaded and expanded playlists replace the
	 * current one, a failed load triggers an expansion, and expansion errors stop the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lorvonix.martin.Audio530157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the new playlist to the service if it is already using this playlist
				boolean updateService = true;
				// Decided before the playlist is replaced. It stays true when a service exists and
				// holds either no playlist or one matching the old playlist. It is false with no
				// service, or when the service holds a different playlist.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes its result through a static slot instead of the broadcast;
				// null leaves the current playlist in place.
				Playlist pendingPlaylist = Audio530157_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					// Apply the current repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved straight back, so the file then holds the stored
					// modes. The expanded case below skips this because the expand request asked
					// the manager to save.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.lorvonix.martin.Audio530157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the tracks are rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.lorvonix.martin.Audio530157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the new playlist to the service if it is already using this playlist
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pendingPlaylist = Audio530157_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					// Apply the current repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.lorvonix.martin.Audio530157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action to take
			}
			else if ("com.lorvonix.martin.Audio530157.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lorvonix.martin.PlaylistManager.extra.STATUS");
				if (status != null) {
					// STATUS must be a PlaylistStatus name; valueOf throws on any other
					// string. Only ERROR_EXPANDING ends the spinner that expandPlaylist started.
					PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
					if (managerStatus == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshAnimation();
					}
				}
			}
		}
	}

	/**
	 * Hands a playlist to the playback service while keeping the service's current track selected.
	 * If the service's playlist differs field by field from the playlist field (null counts as
	 * different), the new playlist must match the service's, or the method returns unchanged. The
	 * service's current item is then located in the new tracks, first by equality and then by
	 * case-insensitive URI. Example: the service plays its index 3 and that item sits at index 5
	 * of the new list, so index 5 becomes current.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				Playlist existingPlaylist = playlist;
				boolean unchanged = true;
				// The same object counts as unchanged without any field comparison.
				if (existingPlaylist != servicePlaylist) {
					if (existingPlaylist instanceof Playlist) {
						if (!ObjectUtils.isEqual(servicePlaylist.origin, existingPlaylist.origin)
								|| !ObjectUtils.isEqual(servicePlaylist.playlistId, existingPlaylist.playlistId)
								|| !ObjectUtils.isEqual(servicePlaylist.name, existingPlaylist.name)
								|| !ObjectUtils.isEqual(servicePlaylist.folder, existingPlaylist.folder)
								|| !ObjectUtils.isEqual(servicePlaylist.shuffleMode, existingPlaylist.shuffleMode)
								|| !ObjectUtils.isEqual(servicePlaylist.sourceUrl, existingPlaylist.sourceUrl)
								|| !ObjectUtils.isEqual(servicePlaylist.repeatMode, existingPlaylist.repeatMode)
								|| !ObjectUtils.isEqual(servicePlaylist.loadedAt, existingPlaylist.loadedAt)
								|| !ObjectUtils.isEqual(servicePlaylist.tracks, existingPlaylist.tracks)
								|| !ObjectUtils.isEqual(servicePlaylist.shuffledOrder, existingPlaylist.shuffledOrder)) {
							unchanged = false;
						}
					}
					else {
						unchanged = false;
					}
				}

				if (!unchanged) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Keep the track the service is playing selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the service's
					// current item; otherwise the index is searched again.
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null && newPlaylist.tracks != null) {
							int size = newPlaylist.tracks.size();
							for (int n = 0; n < size; n++) {
								if (currentItem.equals(newPlaylist.tracks.get(n))) {
									index = n;
									break;
								}
							}

							String uri = currentItem.uri;
							if (index == -1 && uri != null) {
								for (int n = 0; n < size; n++) {
									if (uri.equalsIgnoreCase(newPlaylist.tracks.get(n).uri)) {
										index = n;
										break;
									}
								}
							}
						}
					}

					// A track absent from the new list leaves index at -1, which isValidIndex
					// rejects, so the current index stays as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist, which then takes the new one as is.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sends the playlist to the manager to be written under the fixed file name. The playlist is
	 * placed in the static slot before the service starts, so the manager reads this playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lorvonix.martin.Audio530157.PlaylistManager.action.SAVE", null, Audio530157.this, Audio530157_PlaylistManager.class);
		intent.putExtra("com.lorvonix.martin.PlaylistManager.extra.FILENAME", "Audio530157_playlist.json");
		Audio530157_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved file. maxAge is in milliseconds, and the answer arrives
	 * as a loaded or not-loaded broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lorvonix.martin.Audio530157.PlaylistManager.action.LOAD", null, Audio530157.this, Audio530157_PlaylistManager.class);
		intent.putExtra("com.lorvonix.martin.PlaylistManager.extra.FILENAME", "Audio530157_playlist.json");
		intent.putExtra("com.lorvonix.martin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. The static slot
	 * first receives a track-less playlist carrying the id, origin, current modes and owner class,
	 * which the manager fills in, saves and broadcasts as expanded. The refresh spinner starts
	 * here and stops on the expanded or expansion-error broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lorvonix.martin.Audio530157.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio530157_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio530157.this);
		builder.playlistId = "Audio530157/playlist_0";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio530157_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.lorvonix.martin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530157_track_files);
		intent.putExtra("com.lorvonix.martin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530157_track_titles);
		intent.putExtra("com.lorvonix.martin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530157_track_descriptions);
		intent.putExtra("com.lorvonix.martin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530157_track_types);
		intent.putExtra("com.lorvonix.martin.PlaylistManager.extra.FILENAME", "Audio530157_playlist.json");
		intent.putExtra("com.lorvonix.martin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the list, creating the adapter the first time, restores the saved
	 * scroll position, and then applies a pending auto-play. A requested track plays only when the
	 * service is still loading, or is paused on a different playlist. Example: autoPlayTrack 2
	 * with a service paused on another playlist plays row 2, while a service already on this
	 * playlist is left alone. Either way the request is consumed.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Audio530157.this, Audio530157.this, Audio530157.this, playlist);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved scroll position
		restoreListPosition();

		// Without a playlist or a bound service, the auto-play flags stay set for the service
		// connection to use.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean canAutoPlay = playlist.matches(audioService.getPlaylist());
			if (audioService.isLoading() || (audioService.isPaused() && !canAutoPlay)) playTrack(autoPlayTrack);
			autoPlayTrack = -1;  // Only force startup once
		}
		else {
			// playFirstOnConnect is acted on only when no AutoPlayTrack was pending and the flag
			// was set.
			if (!playFirstOnConnect) {
				return;
			}

			boolean canAutoPlay = playlist.matches(audioService.getPlaylist());
			if (audioService.isLoading() || (audioService.isPaused() && !canAutoPlay)) playTrack(0);
		}

		playFirstOnConnect = false;
	}

	//== Player Commands =======================================================================

	private void playTrack(int index) {
		// Starts one row. The row becomes current, the service receives this playlist in place of
		// any other, and a play intent carrying the row index goes to the service. The adapter
		// supplies the item, so a row it cannot resolve ends here after the index has already been
		// set.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			// Auto-start stays off because the play intent itself starts the track.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio530157.this, audioService.getClass());
			intent.putExtra("com.lorvonix.martin.extra.TRACK_INDEX", index);
			startService(intent);

			// Look up the title view again on the next update
			titleView = null;

			// If the service is not bound yet, it is bound with the same intent, and the
			// connection callback then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The running flag prevents a second post, so repeated calls do not make the label blink
	 * faster.
	 */
	private void startBlinking() {
		if (blinker != null) {
			BlinkController controller = blinker;
			if (!controller.running) {
				controller.handler.postDelayed(controller.runnable, controller.interval);
				controller.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Without the label view, nothing is stopped.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// isCurrentPlaylist is true only when the caller reports playing and the service holds
		// this playlist. In that case pause shows and play hides; otherwise it is the reverse. The
		// buttons are looked up on first use.
		boolean isCurrentPlaylist = false;
		if (isPlaying) {
			if (isCurrentPlaylistPlaying()) {
				isCurrentPlaylist = true;
			}
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Scrolls to the row saved in this activity's own preferences, or to row 0 when nothing is
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored. When no row is fully visible the result is
			// -1, which is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state and current index are stored next to the scroll
						// position. commit writes them before returning.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Despite the name, this is true whenever the service holds a playlist matching this one,
	 * whether playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	//== UI Commands ========================================================================================

	private String getSoundTypeLabel(int type) {
		// Maps a RingtoneManager type to its label; any other value throws
		// IllegalArgumentException.
		int resourceId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Checks run in order, and each failure shows its own toast: mounted external storage, a
	 * playlist, a valid row, a non-live item, and telephony when the type is ringtone. Only after
	 * all of them pass does SetRingtoneService receive the item, the playlist folder and the type;
	 * its outcome arrives as broadcasts.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.streamType.isLive()) {
						Toast.makeText(Audio530157.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio530157.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					// Kick off a service to do the work
					Intent intent = new Intent(Audio530157.this, SetRingtoneService.class);
					intent.putExtra("com.lorvonix.martin.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lorvonix.martin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lorvonix.martin.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(Audio530157.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio530157.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio530157.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True for a non-null URL other than the last one stored in lastBadHtml; null always gives
	 * false.
	 */
	private boolean isNewHtml(String url) {
		if (url != null && !url.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Needs the cache service bound and the named file present on disk; null or empty names give
	 * false.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
	}

	/**
	 * Before the options menu exists, refreshSpinning records the request, and onCreateOptionsMenu
	 * starts the animation once the item is found.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a later menu creation does not restart a spinner that
	 * has finished.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Chooses the two control colors. The value -1 means derive primaryColor from the toolbar
	 * theme; if no theme attribute is set, primaryColor keeps its earlier value. secondaryColor
	 * starts as primaryColor and becomes the theme's accent when a theme exists. Play, pause,
	 * previous, next, the title and both times take primaryColor; the shuffle and repeat
	 * indicators take secondaryColor.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getThemeAttrValue(Audio530157.this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getDefaultColor(ThemeUtils.getThemeContext(this, theme));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeAttrValue(Audio530157.this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeContext(this, theme), primaryColor);
		}

		// Play/Pause buttons with default theme
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryColor);

		textView = findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryColor);

		imageView = findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(primaryColor);
	}

	/**
	 * statusText is stored even when the view is missing, so the title survives recreation.
	 * titleView is found on first use, and onStop and playTrack clear it so it is looked up again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) titleView = findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * Off shows the plain icon in secondaryColor, while on keeps the icon and uses primaryColor,
	 * so the two states differ only by tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			Drawable icon = null;
			int color = secondaryColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					break;
				case SHUFFLE:
					// The icon stays as it is; only the color changes
					color = primaryColor;
					break;
				default:
					icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					break;
			}
			if (icon != null) button.setImageDrawable(icon);
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Switches shuffle on both playlists. Turning shuffle on reshuffles this playlist; the
	 * service's playlist then copies that order when the sizes agree or the service has no tracks.
	 * Example: 12 tracks and a 12-entry order are copied, while 12 against 10 make the service
	 * shuffle on its own. The mode is stored under PLAYLIST_MODE, and a non-empty message is shown
	 * as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copiedFromExisting = false;
				if (playlist != null) {
					if (playlist.shuffledOrder != null) {
						if (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 || playlist.shuffledOrder.size() == servicePlaylist.tracks.size()) {
							servicePlaylist.shuffledOrder = new ArrayList<>(playlist.shuffledOrder);
							copiedFromExisting = true;
						}
					}
				}

				if (!copiedFromExisting) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the repeat icon in secondaryColor. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both in primaryColor applied by the final filter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			Drawable icon = null;
			int color = secondaryColor;
			switch (repeatMode) {
				case OFF:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					break;
				case ONE_TRACK:
					icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					color = primaryColor;
					break;
				case ALL_TRACKS:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					break;
			}
			view.setImageDrawable(icon);
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service, the playlist, the indicator and the stored REPEAT_MODE, so every later
	 * getRepeatMode returns this mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A preferences file under a fixed name, separate from the per-activity preferences that hold
	 * the scroll position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.lorvonix.martin.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins. The playlist, then the service, then OFF apply only when the stored
	 * lookup gives null, which happens only when no preferences object exists, because that lookup
	 * supplies OFF as its default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
	 * Same order as getRepeatMode, with SEQUENTIAL as the final value.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String shuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// The stored text must be a ShuffleMode name; valueOf throws for any other.
			mode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// The stored text must be a RepeatMode name; valueOf throws for any other.
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		}
		return mode;
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no separate write-settings grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony being present; only PHONE_TYPE_NONE
		// reports false.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	//== Player Timers and Handlers ==================================================================

	private final Handler handler = new Handler();

	/**
	 * Moves the seek bar and elapsed time to the service position, then reposts itself after 1000
	 * ms while the service is playing. Once playback stops, the loop ends until updatePlaybackUi
	 * starts it again. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	//== Events: Activity =======================================================================

	private View trackInfoView;

	/**
	 * Content of the track info dialog, kept in fields so that onSaveInstanceState can store it
	 * and onCreate can restore it after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose details are being fetched. It is saved under GettingTrackInfo, so a recreated
	 * activity knows a fetch was running.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Marked volatile so a write from one thread is seen by others at once; isNewHtml compares
	 * URLs against it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is shown; it is saved and restored with the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Sets up the views, restores saved state and starts the playlist in one of three ways: from
	 * the saved file through the manager, from the resource arrays at once, or by waiting for a
	 * manager already at work. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio530157_activity_title);

		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With no id, the inflated layout keeps its own root id instead of taking one from the
			// stub.
			viewStub.setInflatedId(View.NO_ID);
			View layout = viewStub.inflate();
			// If inflation gave no view, the stub is hidden.
			if (layout == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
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

		// The list must exist in the layout, because later code uses recyclerView without null
		// checks.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		int index = -1;
		// Example: with package name p and class p.Audio530157, the array entry Audio530157
		// matches, and its position becomes activityIndex.
		if (activityIndex == -1) {
			// Find this activity in the list of activity classes
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			for (int n = 0, length = classNames.length; n < length; n++) {
				String testClass = classNames[n];
				if (className.equals(prefix + testClass)) {
					index = n;
					break;
				}
			}
			activityIndex = index;
		}

		// This local shadows the field. It also becomes true while a metadata fetch was pending,
		// which shortens the load below, while the field keeps the restored dialog flag.
		boolean showingTrackInfo = false;
		boolean gettingMetadata = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Tells whether we're in the process of loading track metadata
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
				gettingMetadata = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore app title
			String statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no track is forced.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstOnConnect = false;
		// Only when the manager is idle does this screen start work itself; otherwise the
		// manager's pending broadcast delivers the playlist.
		if (!Audio530157_PlaylistManager.isLoadingOrExpanding(this)) {  // PlaylistManager is not active
			playlistExpandable = Playlist.hasSavedState(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. With a track info dialog open or
				// a fetch pending, 0 is passed instead.
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || gettingMetadata) maxAge = 0;
				loadPlaylist(maxAge);
			}
			else {
				// With no saved state, the playlist is built in place from the four resource
				// arrays and shown at once, without going through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio530157.this);
				builder.playlistId = "Audio530157/playlist_0";
				builder.state = Playlist.PlaylistBuilder.ExpanderState.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(
					resources.getStringArray(R.array.Audio530157_track_files),
					resources.getStringArray(R.array.Audio530157_track_titles),
					resources.getStringArray(R.array.Audio530157_track_descriptions),
					resources.getStringArray(R.array.Audio530157_track_types)
				);

				builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				playlistExpandable = true;
				refreshAdapter();
			}
		}
		else {
			// On a first launch, the refresh item depends on whether a saved state exists; after
			// recreation, the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedState(this);
				needRefreshAction = playlistExpandable;
			}

			if (Audio530157_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Init ads
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

		// Rotation
		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			// The rotation is stored when the display is known; otherwise -1 remains.
			displayRotation = display.getRotation();
		}

		int color = -1;
		// -1 asks applyColorTheme to derive the color from the toolbar theme.
		applyColorTheme(color);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position, playback state and current index are stored each time the screen
		// leaves the foreground.
		saveListPosition();
		retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the dialog fields and flags that onCreate reads back. The dialog's scroll offset
		// is captured only while the dialog and its view exist.
		super.onSaveInstanceState(outState);

		// pendingItem is written only while a fetch is running, so its absence on restore means
		// none was.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save app title
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless it is bound or binding, and the cache service unless it is
	 * bound. It then registers the three local receivers, each only while its field is null, so
	 * repeated starts do not register twice. The final updatePlaybackUi shows the idle state until
	 * the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Initialize service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.lorvonix.martin.audio.action.START", null, Audio530157.this, AudioService.class);
			intent.putExtra("com.lorvonix.martin.extra.PLAYER_TYPE", 0);  // STREAM
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, Audio530157.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvonix.martin.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvonix.martin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvonix.martin.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvonix.martin.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvonix.martin.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvonix.martin.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvonix.martin.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvonix.martin.Audio530157.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvonix.martin.Audio530157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorvonix.martin.Audio530157.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorvonix.martin.Audio530157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorvonix.martin.Audio530157.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	private int displayRotation = -1;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Background pass that brings the cache entry of each playlist row in line with the files on
	 * disk and with the player. It reads the activity's fields from a worker thread and returns
	 * whether any entry changed; onPostExecute redraws the list when one did. The loops stop early
	 * once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio530157 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updatedCache = false;

			// Returns false, boxed, when the playlist or the cache service is missing.
			if (activity.playlist == null || activity.cacheService == null) {
				return updatedCache;
			}

			String state = Environment.getExternalStorageState();
			// Read-only storage counts as available, since the files only need to be found.
			boolean external = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

			boolean autoDownload = CachePolicy.isAutoDownload();

			if (activity.audioService != null) {
				boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				AudioItem activePlaybackItem;
				// For another playlist, an empty item stands in for the playing one, so no row
				// counts as current.
				if (currentPlaylist) {
					activePlaybackItem = activity.audioService.getCurrentItem();
				}
				else {
					activePlaybackItem = AudioItem.empty();
				}

				int size = activity.playlist.size();
				for (int n = 0; n < size && !isCancelled(); n++) {
					AudioItem item = activity.playlist.getItem(n);
					if (item == null) continue;

					String uri = item.uri;

					boolean isCurrent = false;
					// Rows are compared by normalized URI, ignoring case; a null URI on either
					// side leaves isCurrent false.
					if (activePlaybackItem != null && item.uri != null && activePlaybackItem.uri != null) {
						String currentUri = AudioItem.normalizeUri(item.uri);
						String playingUri = AudioItem.normalizeUri(activePlaybackItem.uri);
						isCurrent = currentUri.equalsIgnoreCase(playingUri);
					}

					if (activity.cacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						// A merged entry whose file is missing loses the flag. A downloaded entry
						// becomes merged when its file exists and falls back to NONE when it does
						// not.
						if (cacheItem.merged) {
							// If the item's file has gone, it is no longer merged
							if (!(external && activity.isCachedFileAvailable(cacheItem.fileName))) {
								activity.cacheService.setItemMerged(uri, false);
								updatedCache = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Transition from Downloaded state to Merged state
							if (external && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.cacheService.setItemMerged(uri, true);
							}
							else {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
							updatedCache = true;
						}

						CacheItem.CacheState itemState = cacheItem.state;
						// A queued entry is downloaded here only when auto-download is on and the
						// item is cacheable and not live.
						if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.streamType.isLive()) {
								activity.cacheService.downloadFile(item.uri);
							}
						}
						else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
								&& (!currentPlaylist || !isCurrent)) {
							// Playing or streaming entries that are not the service's current row
							// are marked STOPPED.
							activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
							updatedCache = true;
						}
					}

					// Synchronize the state of the item being played
					if (currentPlaylist && isCurrent) {
						CacheItem.CacheState itemState;
						// The current row gets STREAMING or PLAYING while playing, and PAUSED
						// while paused. In any other state the row is left as is and the loop
						// moves on.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								itemState = CacheItem.CacheState.STREAMING;
							}
							else {
								itemState = CacheItem.CacheState.PLAYING;
							}
						}
						else if (activity.audioService.isPaused()) {
							itemState = CacheItem.CacheState.PAUSED;
						}
						else {
							continue;
						}
						activity.cacheService.setItemState(uri, itemState);
						updatedCache = true;
					}
				}
			}
			else {
				// Without a playback service, only the merge rules run, and player states are left
				// as stored.
				int size = activity.playlist.size();
				for (int n = 0; n < size && !isCancelled(); n++) {
					AudioItem item = activity.playlist.getItem(n);
					if (item == null) continue;

					String uri = item.uri;

					if (activity.cacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.merged) {
							// If the item's file has gone, it is no longer merged
							if (external && activity.isCachedFileAvailable(cacheItem.fileName)) {
								continue;
							}
							activity.cacheService.setItemMerged(uri, false);
						}
						else {
							// Transition from Downloaded state to Merged state
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (external && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.cacheService.setItemMerged(uri, true);
							}
							else {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
						}
						updatedCache = true;
					}
				}
			}

			return updatedCache;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updatedCache = (Boolean)result;
			// A cancelled task skips the redraw even if it changed entries.
			if (!isCancelled() && updatedCache) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the sync task,
	 * unbinds both services and unregisters the receivers. It also clears the cached title view
	 * and seek bar so the next start looks them up again. serviceBinding is reset only when a
	 * binding had completed.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio530157_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister for Broadcasts.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running metadata fetch and removes the queued retry before the activity goes;
	 * audioService is dropped last.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		if (retryTask != null) handler.removeCallbacks(retryTask);
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	//== Events: Views =====================================================================

	@Override
	public void onClick(View view) {
		// Handles the transport and mode buttons. Play hands this playlist to the service and
		// starts its current row. Prev and next go to the service when it holds this playlist;
		// otherwise they only move this playlist's selection. Shuffle toggles, and repeat cycles
		// OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Pause and stop go to the service whatever it
		// is playing.
		if (view == null) return;

		switch (view.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio530157.this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.lorvonix.martin.extra.TRACK_INDEX", index);
					intent.putExtra("com.lorvonix.martin.extra.PLAYER_TYPE", 0);  // STREAM

					startService(intent);

					Analytics.logEvent("Audio", "Play", "Audio530157");
				}

				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio530157.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio530157.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev: {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio530157.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Audio530157.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}

			case R.id.next: {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio530157.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Audio530157.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}

			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			case R.id.indicator_repeat: {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
			}
		}
	}

	//== Events: System ==============================================================================

	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the REQUEST_PERMISSIONS value passed by setSoundWithPermission, so a
		// grant for code 2 sets a notification sound for the pending row. Denials do nothing, and
		// the pending pair is cleared after any result, including codes handed to the superclass.
		switch (requestCode) {
			case REQUEST_PERMISSIONS_RINGTONE: {
				// An empty result array, which is given when the request was interrupted, counts
				// as not granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_PERMISSIONS_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_PERMISSIONS_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Sets a sound once write access to storage exists. The type and row are stored first, because
	 * the grant may arrive later through a dialog and onRequestPermissionsResult. If access is
	 * already granted, the sound is set at once and the pair cleared. Otherwise a rationale dialog
	 * is shown when the platform asks for one; if it does not, the request goes straight out with
	 * the type as its request code.
	 */
	private void setSoundWithPermission(final int type, int index) {
		pendingPermissionType = type;
		pendingRequestIndex = index;

		if (ContextCompat.checkSelfPermission(Audio530157.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio530157.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingRequestIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The field is read here because the listener runs after this
								// method has returned. The negative and default paths clear the
								// pending pair.
								ActivityCompat.requestPermissions(Audio530157.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}
							default:
								pendingPermissionType = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingRequestIndex = -1;
					}
				};

				showPermissionDialog(message, callback, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(Audio530157.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// A type outside the three codes sets nothing but still clears the pair.
			switch (type) {
				case REQUEST_PERMISSIONS_RINGTONE: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
				case REQUEST_PERMISSIONS_NOTIFICATION: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQUEST_PERMISSIONS_ALARM: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
			}

			pendingPermissionType = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Explains, then opens the system screen that grants write-settings access for this package.
	 * onActivityResult picks up the pending pair when that screen closes.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingRequestIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingRequestIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lorvonix.martin"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingRequestIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingRequestIndex = -1;
			}
		};

		showPermissionDialog(message, callback, cancelListener);
	}

	/**
	 * Inflates the options menu and makes share an action button when it is enabled. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner requested before the menu
	 * existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(
			R.menu.audio_list_options_menu,
			menu
		);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Each time the menu opens, checks the submenu entry matching the current shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unlisted mode keep the off entry checked.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Items that set processed return true here; all others, the shuffle entries included,
		// also reach the superclass.
		boolean processed = false;

		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				// Scrolls to the service's current index only when the service holds this playlist
				// and has a track; otherwise a toast says there is none.
				if (isCurrentPlaylistPlaying() && audioService.hasTrack()) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				}
				else {
					Toast.makeText(Audio530157.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				processed = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio530157.this, audioService.getClass()));
				}
				processed = true;
				break;
			}

			case R.id.refresh: {
				// Save list position
				saveListPosition();
				// The position is saved first so that refreshAdapter can restore it after the
				// expanded playlist arrives.
				expandPlaylist();

				Analytics.logEvent("Audio", "Refresh", "Audio530157");

				processed = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}

			case R.id.share: {
				// The share text comes from the service's track title and URI when it has a track,
				// and otherwise from this playlist's current row. Example: title Intro with a
				// shown URI u gives the listening-to text for Intro, a space, then u. An empty
				// result falls back to the activity label.
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.showUri()) {
							if (message.length() > 0) message += " ";
							message += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeItem(currentItem);
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				processed = true;
				break;
			}

			default:
				break;
		}

		if (processed) return true;
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//== Methods: Dialogs and Menus =========================================================================

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Builds the menu for one row. The header and track info need an item, and ringtone needs
		// telephony. The cache entries depend on the cache state, and the play entries on whether
		// this row is the service's current row. Every entry uses the row position as its item id.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled) {
			if (hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		if (item != null) {
			// Each cache or player entry is offered only where its handler acts on this row
			boolean cached = cacheService != null && cacheService.isCached(item.uri);
			// With no cache service, the state counts as NONE.
			CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
			boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
			if (item.isCacheable() && !item.streamType.isLive() && !cached && !downloading) {
				menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD_SELECTED, position, 0, R.string.audio_context_menu_download);
			}
			if (downloading) {
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			}
			// A row is current only when the service holds this playlist and its current index
			// equals the position. Then playing offers Pause, paused offers Resume, and either
			// adds Stop and Reset; any other row gets Play.
			boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && position == audioService.getPlaylist().getCurrentIndex();
			boolean playing = current && audioService.isPlaying();
			boolean paused = current && audioService.isPaused();
			if (paused) {
				menu.add(MENU_GROUP_RESUME_SELECTED, position, 0, R.string.audio_context_menu_resume);
			}
			else if (!playing) {
				menu.add(MENU_GROUP_PLAY_SELECTED, position, 0, R.string.play);
			}
			if (playing) {
				menu.add(MENU_GROUP_PAUSE_SELECTED, position, 0, R.string.pause);
			}
			if (playing || paused) {
				menu.add(MENU_GROUP_STOP_SELECTED, position, 0, R.string.stop);
				menu.add(MENU_GROUP_RESET_SELECTED, position, 0, R.string.audio_context_menu_reset);
			}
			if (cached) {
				menu.add(MENU_GROUP_DELETE_SELECTED, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem contextItem) {
		// The item id is the row position set in onCreateContextMenu, and the group picks the
		// action. Handled groups return true; unknown groups go to the superclass.
		int position = contextItem.getItemId();

		int group = contextItem.getGroupId();

		switch (group) {
			case MENU_GROUP_RINGTONE: {
				if (ringtoneMenuEnabled) {
					// Write-settings access is checked first; once it is present,
					// setSoundWithPermission handles storage access.
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSIONS_RINGTONE, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_RINGTONE, position);
					}
				}
				break;
			}

			case MENU_GROUP_NOTIFICATION_SOUND: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSIONS_NOTIFICATION, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_NOTIFICATION, position);
					}
				}
				break;
			}

			case MENU_GROUP_ALARM_SOUND: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSIONS_ALARM, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_ALARM, position);
					}
				}
				break;
			}

			case MENU_GROUP_PLAY_SELECTED:
			// Resume and play both restart the row through playTrack.
			case MENU_GROUP_RESUME_SELECTED: {
				playTrack(position);
				Analytics.logEvent("Audio", "Play", "Audio530157");
				break;
			}

			case MENU_GROUP_PAUSE_SELECTED: {
				// The pause intent names no row, so it acts on the service's current track, once
				// this playlist is the service's and the row can play.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
					if (playlist.canPlay(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, Audio530157.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case MENU_GROUP_STOP_SELECTED: {
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
					if (playlist.canPlay(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, Audio530157.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case MENU_GROUP_RESET_SELECTED: {
				if (audioService != null && playlist != null) {
					boolean reset = false;
					// With the service on this playlist, the player seeks its current track to 0
					// and the row's stored progress is cleared. Otherwise only the stored progress
					// is cleared, and without a cache service nothing happens.
					if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						reset = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.streamType.isLive()) {
						// The play intent is wrapped in a PendingIntent that the cache runs after
						// the download. It names the row, player type, playlist id and manager
						// prefix, and carries a second PendingIntent that loads the saved
						// playlist. Each gets its own request code from IdGenerator, since
						// PendingIntents that differ only in extras are otherwise treated as one.
						int playRequestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String autoPlayTitle = item.title;

						// Play the track as soon as the download is complete
						Intent autoPlayIntent = new Intent("com.lorvonix.martin.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.lorvonix.martin.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.lorvonix.martin.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							autoPlayIntent.putExtra("com.lorvonix.martin.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						}
						autoPlayIntent.putExtra("com.lorvonix.martin.extra.PLAYLIST_MANAGER_PREFIX", Audio530157_PlaylistManager.actionPrefix());

						if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.lorvonix.martin.extra.TITLE", autoPlayTitle);
						}

						// Provide a pending intent to load the playlist
						Intent playlistLoadIntent = Audio530157_PlaylistManager.loadIntent(this, "Audio530157_playlist.json");
						autoPlayIntent.putExtra("com.lorvonix.martin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, autoPlayIntent, 0);

						if (pendingPlayIntent != null) {
							// A bound cache service takes the request directly; otherwise a
							// download intent starts the cache service with the same autoplay
							// intent.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, pendingPlayIntent);
							}
							else {
								Context context = getApplicationContext();
								Intent intent = new Intent("com.lorvonix.martin.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
								intent.putExtra("com.lorvonix.martin.extra.FROM_URI", item.uri);
								intent.putExtra("com.lorvonix.martin.extra.AUTOPLAY", true);
								intent.putExtra("com.lorvonix.martin.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}

							Analytics.logEvent("Audio", "Play", "Audio530157");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case MENU_GROUP_DOWNLOAD_SELECTED: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.streamType.isLive()) {
						// Without a bound cache service, the download is requested by intent with
						// autoplay off.
						if (cacheService != null) {
							cacheService.downloadFile(item.uri);
						}
						else {
							Context context = getApplicationContext();
							Intent intent = new Intent("com.lorvonix.martin.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							intent.putExtra("com.lorvonix.martin.extra.FROM_URI", item.uri);
							intent.putExtra("com.lorvonix.martin.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						AudioCacheService service = cacheService;
						String uri = item.uri;
						// Cancel goes to FileDownloader only for a queued or downloading entry of
						// the loaded cache; the timestamp and cache name travel with the request.
						if (service.currentCache != null && uri != null && uri.length() > 0) {
							CacheItem.CacheState state = service.currentCache.getState(uri);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
								Intent intent = new Intent("com.lorvonix.martin.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.lorvonix.martin.extra.FROM_URI", uri);
								intent.putExtra("com.lorvonix.martin.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.lorvonix.martin.extra.AUDIO_CACHE_FILENAME", service.cacheName);
								service.startService(intent);
							}
						}
					}
				}
				break;
			}

			case MENU_GROUP_DELETE_SELECTED: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						}
						else {
							Context context = getApplicationContext();
							Intent intent = new Intent("com.lorvonix.martin.AudioCache.action.DELETE", null, context, AudioCacheService.class);
							intent.putExtra("com.lorvonix.martin.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			case MENU_GROUP_TRACK_INFO: {
				if (playlist == null) {
					break;
				}

				AudioItem item = playlist.getItem(position);
				if (item == null) {
					break;
				}

				// The fetch itself starts in onPrepareDialog when the progress dialog is shown.
				pendingItem = item;
				showDialog(DIALOG_GETTING_TRACK_INFO);
				break;
			}

			case MENU_GROUP_SHARE: {
				if (shareMenuEnabled) {
					String message = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							message = describeItem(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(Audio530157.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio530157.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) startActivity(intent);
				}
				break;
			}

			default:
				return super.onContextItemSelected(contextItem);
		}

		return true;
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) return;

		playTrack(index);

		Analytics.logEvent("Audio", "Play", "Audio530157");
	}

	/**
	 * Builds the share text for one item. With a title, the album, artist and year follow in
	 * brackets, each only when non-empty. Example: title Intro, artist Band, and no album or year
	 * give Intro (Band), and a shown URI is appended after a space. Without a title the URI alone
	 * is used, and the result is always passed through the listening-to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String name = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				name = itemTitle;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasArtist) name += ", " + artist;
						if (hasYear) name += ", " + year;
					}
					else if (hasArtist) {
						name += artist;
						if (hasYear) name += ", " + year;
					}
					else if (hasYear) {
						name += year;
					}
					name += ")";
				}

				if (audioItem.showUri()) {
					if (name.length() > 0) name += " ";
					name += audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					name = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Builds each managed dialog once; the system then reuses it and calls onPrepareDialog before
	 * each showing. The info dialog's view is kept in trackInfoView, and closing that dialog
	 * either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops the fetch, the retry and the
							// pending item, and removes the dialog so the next request builds a
							// fresh one.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								cancelRetryAndResetMetadataRetriever();
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
				);

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Fills a managed dialog before each showing. The info dialog gets its title, art and four
	 * sections, and a section's heading, divider and text are hidden when its value is empty. The
	 * progress dialog starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled when the flag is off or the view was never built.
				if (!showingTrackInfo || trackInfoView == null) break;

				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the no-title text instead.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				ImageView albumArtView = trackInfoView.findViewById(R.id.album_art);
				albumArtView.setImageBitmap(trackInfoArt);
				albumArtView.setVisibility(trackInfoArt != null ? View.VISIBLE : View.GONE);

				View header;
				View line;
				header = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The restored scroll offset is applied after layout, because the text
							// has just been set.
							scrollView.post(
								new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else {
					if (header != null) header.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// Each preparation of the progress dialog starts a new fetch for pendingItem.
				final AudioItem item = pendingItem;
				if (item == null) {
					if (handler != null) {
						// With no item, the dialog is removed and a toast shown on a later turn of
						// the main loop.
						handler.post(
							new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									if (!isFinishing()) {
										showToast(getString(R.string.error_could_not_get_selected_item));
									}
								}
							}
						);
					}
				}
				else if (item.streamType.isLive()) {
					// A live stream URL equal to lastBadHtml skips the network and shows unknown
					// stream info at once. Any other URL starts a StreamMetadataTask whose
					// listener calls onTrackInfoReady.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
							@Override
							public void onShoutcastInfoLoaded(ShoutcastInfo info) {
								onTrackInfoReady(item, info);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(listener, new AudioActivityListener(Audio530157.this, item));
						pendingTask = task;
						task.execute(new String[] {item.uri});
					}
					else {
						onTrackInfoReady(item, ShoutcastInfo.unknown());
					}
				}
				else {
					pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									}
								);
							}
						}
					};
					// Asset items are read from the app assets, with the playlist folder as a
					// prefix when one is set. Example: folder audio and uri a.mp3 open
					// audio/a.mp3. Other items are fetched by URL.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(new AudioActivityMetadataCallback(Audio530157.this, item));
						task.failureTask = new AudioActivityToastTask(Audio530157.this);
						pendingTask = task;
						try {
							String filename = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						}
						catch (IOException e) {
							// A missing asset clears the pending state, removes the dialog and
							// shows a toast.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											if (!isFinishing()) {
												showToast(getString(R.string.error_could_not_get_selected_item));
											}
										}
									}
								);
							}
						}
					}
					else {
						UrlMetadataTask task = new UrlMetadataTask(new AudioActivityMetadataCallback(Audio530157.this, item));
						task.failureTask = new AudioActivityToastTask(Audio530157.this);
						pendingTask = task;
						task.execute(new String[] {item.uri});
					}
				}

				// Without a result in time, the retry shows what the item itself holds.
				if (pendingTask != null) {
					// TRACK_INFO_TIMEOUT is 10000 ms, so the retry runs ten seconds later unless
					// onTrackInfoReady or a cancel removes it first. The known-URL path clears
					// pendingTask at once and schedules nothing.
					retryTask = new AudioActivityRetryTask(Audio530157.this, item);
					handler.postDelayed(retryTask, TRACK_INFO_TIMEOUT);
				}
				break;
			}
		}
	}

	/**
	 * Shows fetched stream details. The pending fields are cleared at once, while the dialog work
	 * is posted to the main thread. With real info, the title gains two line breaks and the stream
	 * title, and the status section lists status, listener counts, peak, maximum and bitrate.
	 * Unknown info leaves just the item title. Artist, album and year are blanked, and the
	 * description comes from the item.
	 */
	void onTrackInfoReady(final AudioItem audioItem, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						// On the main thread, after the retry was posted: the fetch may end first.
						cancelRetryAndResetMetadataRetriever();
						injectAlbumArt();
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						String shoutcastInfo = "";
						if (info != null && info != ShoutcastInfo.unknown()) {
							String endl = System.getProperty("line.separator");
							if (info.getStreamTitle().length() > 0) {
								// Example: item title Radio with stream title Live gives Radio, an
								// empty line, then Live.
								trackInfoTitle = audioItem.title + endl + endl + info.getStreamTitle();
							}
							else {
								trackInfoTitle = audioItem.title;
							}
							// Any non-zero online value counts as online.
							shoutcastInfo += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl;
							shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl;
							shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + endl;
							shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + endl;
							shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
						}
						else {
							// No stream information; use the item title
							trackInfoTitle = audioItem.title;
						}

						trackInfoShoutcast = shoutcastInfo;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewHtml(audioItem.uri);
					}
				}
			);
		}
	}

	/**
	 * Milliseconds before the retry task runs, which is ten seconds.
	 */
	static final int TRACK_INFO_TIMEOUT = 10000;
	AudioActivityRetryTask retryTask;
	/**
	 * The last fetch taken out of pendingTask: its picture, and what cleanTrackInfoTask stops.
	 */
	TrackInfoTask metadataTask;
	Bitmap trackInfoArt;

	/**
	 * Cancels the pending retry and takes the fetch out of pendingTask once its result is in.
	 */
	void cancelRetryAndResetMetadataRetriever() {
		if (retryTask != null) handler.removeCallbacks(retryTask);
		retryTask = null;
		// The fetch moves from pendingTask to metadataTask, where injectAlbumArt and
		// cleanTrackInfoTask find it.
		metadataTask = pendingTask;
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Decodes the fetched track's embedded picture for the info dialog; null when it has none.
	 */
	void injectAlbumArt() {
		byte[] art = metadataTask != null && metadataTask.metadata != null ? metadataTask.metadata.albumArt : null;
		// With no fetch, no metadata or no picture bytes, the art is null and the dialog hides the
		// image; decodeByteArray also gives null for bytes it cannot decode.
		trackInfoArt = art != null ? BitmapFactory.decodeByteArray(art, 0, art.length) : null;
	}

	/**
	 * Stops a fetch that is still running once the dialog shows without it.
	 */
	final Runnable cleanTrackInfoTask = new Runnable() {
		@Override
		public final void run() {
			TrackInfoTask task = metadataTask;
			if (task != null) task.cancel(true);
		}
	};

	/**
	 * Runs the task on the shared AsyncTask thread pool, off the main thread.
	 */
	void async(Runnable runnable) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
	}

	//== Helpers ================================================================================================================

	private void showPermissionDialog(String messageText, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
		// The same callback serves both buttons and tells them apart by the which value;
		// dismissing with back runs the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(Audio530157.this);
		builder.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void showToast(String message) {
		// Empty messages are ignored, and the one Toast is reused so that quick messages replace
		// each other.
		if (message == null || message.length() <= 0) return;

		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	//== API ====================================================================================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After the write-settings screen closes, granted access resumes the pending sound request
		// through setSoundWithPermission, which then checks storage access. A refusal clears the
		// pending pair, and other codes go only to the superclass.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Check for outstanding setSoundWithPermission call
				if (pendingPermissionType != -1 && pendingRequestIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingRequestIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onRestart() {
		// On returning to a stopped screen with an expandable playlist, an expanded playlist is
		// rebuilt to pick up new tracks, and a saved one is reloaded if it is older than a day. In
		// any other manager state nothing is requested.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio530157_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();  // Check for new tracks
			}
			else if (status == PlaylistStatus.SAVED) {
				// Reload the playlist if older than one day
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
		// A background of -1 leaves the controls' background as it is. The primaryColor parameter
		// shadows the field, and -1 there makes applyColorTheme derive a color from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}

		applyColorTheme(primaryColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		 // The same activity class array also serves the index lookup in onCreate.
		 return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio530157_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		// The banner is loaded again into the same container once the delayed ad load fires.
		super.onDelayedAdLoad();
		AdManager.loadBanner(Audio530157.this, findViewById(R.id.contentAdLayout));
	}

}
