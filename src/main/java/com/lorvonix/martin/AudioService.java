/*
 * Plays tracks of the static shared playlist through one MediaPlayer at a time. It is driven by
 * action intents through onStartCommand and by bound clients through ServiceBinder. play(index)
 * releases the old player, picks the data source and prepares asynchronously. The prepared,
 * completion and error listeners then move the state on, and setState mirrors every change into
 * the playlist and sends it as a local broadcast. On completion the playlist decides whether to
 * advance; the service then plays the new current index or stops.
 */
package com.lorvonix.martin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the held playlist with a MediaPlayer and broadcasts its state. Asset tracks
 * come from the app's assets, FILE tracks from the audio cache when downloaded, otherwise they
 * are streamed like LIVE tracks.
 */
public class AudioService extends Service {
	/**
	 * Preparing lasts from play() until onPrepared; only Playing and Paused have a player that can
	 * report duration and position.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.lorvonix.martin.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.lorvonix.martin.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.lorvonix.martin.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.lorvonix.martin.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.lorvonix.martin.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.lorvonix.martin.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.lorvonix.martin.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lorvonix.martin.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Shared by every instance, so the playlist manager can hand over a list before binding.
	 */
	private static Playlist playlist;

	/**
	 * Stored for callers; playback does not read it.
	 */
	public int startIndex = 0;
	private boolean autoStart = false;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private boolean streaming = false;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an action there is nothing to do.
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}

		String action = intent.getAction();

		if (ACTION_PLAY.equals(action)) {
			// A play request for another playlist first has that playlist loaded
			if (intent.hasExtra(EXTRA_PLAYLIST_ID)) {
				String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
				// No held playlist, or no id, counts as a mismatch as well.
				if (playlist == null || playlistId == null || !playlistId.equals(playlist.playlistId)) {
					// The sender's PendingIntent loads the wanted playlist; the play request
					// itself is dropped, so it has to be sent again once that list is held.
					PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
					if (loadIntent != null) {
						try {
							loadIntent.send();
						}
						catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
					}
					return START_NOT_STICKY;
				}
			}

			// The screen's play button names the current row, so play on the paused track resumes it
			boolean pausedTrack = state == PlaybackState.Paused && player != null && (!intent.hasExtra(EXTRA_TRACK_INDEX)
					|| playlist != null && AudioItem.areEqual(playlist.getItem(intent.getIntExtra(EXTRA_TRACK_INDEX, 0)), currentItem));
			// E.g. paused on track 2: PLAY with no index, or with index 2, resumes from the paused
			// position; PLAY with index 3 falls through and starts track 3 from the beginning.
			if (pausedTrack) {
				player.start();
				setState(PlaybackState.Playing);
			}
			else if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
			}
			else if (playlist != null) {
				// No index and nothing paused: the playlist's current track starts again from the
				// beginning.
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			// A pause during Preparing is ignored, so a loading track still starts when it is
			// ready.
			if (state == PlaybackState.Playing && player != null) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// advance's result is not checked, so a manual next plays whatever index the
				// playlist now holds.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// START only brings the service up

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Frees the player's native resources when the service goes away.
		releasePlayer();
		super.onDestroy();
	}

	//== Actions ===============================================================================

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

	//== Playlist ==============================================================================

	public static void setPlaylist(Playlist p) {
		playlist = p;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the expanded playlist in place of the held one when they match, keeping the current
	 * item selected.
	 */
	public static void onPlaylistExpanded(Playlist p) {
		Playlist held = playlist;
		// The expanded list replaces the held one only when it matches and is not empty; otherwise
		// the held list stays.
		if (held == null || p == null || !held.matches(p) || p.size() == 0) {
			return;
		}

		AudioItem current = held.getCurrentItem();
		if (current != null && current.uri != null) {
			// The current track is looked up by uri; when it is absent, the new list keeps its own
			// current index.
			for (int n = 0; n < p.size(); n++) {
				if (current.uri.equals(p.getItemUri(n))) {
					p.setCurrentIndex(n);
					break;
				}
			}
		}
		// Carries the state over, because setState only updated the held list.
		p.playbackState = held.playbackState;
		playlist = p;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Kept both here and on the playlist; getRepeatMode prefers the playlist's copy and uses
		// this one when no playlist is held.
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		if (playlist != null && playlist.repeatMode != null) {
			return playlist.repeatMode;
		}
		return repeatMode != null ? repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		if (playlist != null && playlist.shuffleMode != null) {
			return playlist.shuffleMode;
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	//== State =================================================================================

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/**
	 * True while the service has no track under way yet, or its track is still preparing.
	 */
	public boolean isLoading() {
		return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
	}

	/**
	 * True while the current track comes from the network rather than the assets or the cache.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public boolean hasTrack() {
		return player != null && state != PlaybackState.Stopped;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTitle() {
		if (currentItem == null || currentItem.title == null) {
			return "";
		}
		return currentItem.title;
	}

	/**
	 * Duration in ms, or -1 when no track is prepared.
	 */
	public int getDuration() {
		if (!isPrepared()) {
			return -1;
		}
		return player.getDuration();
	}

	/**
	 * Position in ms, or -1 when no track is prepared.
	 */
	public int getPosition() {
		if (!isPrepared()) {
			return -1;
		}
		return player.getCurrentPosition();
	}

	public void seekTo(int ms) {
		if (!isPrepared()) {
			return;
		}

		player.seekTo(ms);
		// Listeners get the target position at once, although MediaPlayer finishes the seek
		// asynchronously.
		Intent intent = newBroadcast("com.lorvonix.martin.broadcast.POSITION_CHANGED");
		intent.putExtra("com.lorvonix.martin.extra.SEEK_POSITION", ms);
		broadcast(intent);
	}

	//== Playback ==============================================================================

	private boolean isPrepared() {
		// While Preparing, the player cannot report duration or position yet, so callers get -1.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/**
	 * Starts preparing the playlist's track at index; an invalid index does nothing.
	 */
	private void play(int index) {
		Playlist list = playlist;
		// An index the playlist rejects leaves the current player, item and state untouched.
		if (list == null || !list.canPlay(index)) {
			return;
		}

		// Released first, so only one player exists at a time.
		releasePlayer();
		list.setCurrentIndex(index);
		AudioItem item = list.getItem(index);
		// Kept so TRACK_CHANGED goes out only when the item differs, e.g. not when one track
		// repeats.
		AudioItem previous = currentItem;
		currentItem = item;
		streaming = false;

		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// A new track begins playing here rather than in play().
				mp.start();
				setState(PlaybackState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Repeat and shuffle are decided by the playlist
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
					play(playlist.getCurrentIndex());
				}
				else {
					stop();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Stops first, so receivers see Stopped before the error message.
				stop();
				sendError(getString(R.string.error_playback, what, extra));
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion.
				return true;
			}
		});

		try {
			if (item.isAsset()) {
				String path = item.uri;
				// Asset names are relative to the playlist folder when one is set, e.g. folder
				// "music" and uri "a.mp3" open "music/a.mp3".
				if (list.folder != null && list.folder.length() > 0) {
					path = list.folder + "/" + item.uri;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				// The descriptor spans the package file, so the offset and length pick out the
				// asset's bytes.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player keeps its own reference, so the descriptor can be closed once
				// setDataSource returns.
				fd.close();
			}
			else {
				// Only FILE tracks are looked up in the cache; LIVE tracks, and FILE tracks not
				// downloaded, play from their URL and count as streaming.
				String path = item.isCacheable() ? getCachedPath(item.uri) : null;
				if (path == null) {
					path = item.uri;
					streaming = true;
				}
				player.setDataSource(path);
			}
		}
		catch (IOException e) {
			// A source that cannot be opened stops playback and names the track by its title, or
			// by its uri when it has no title.
			stop();
			sendError(getString(R.string.error_unable_to_play, item.title != null ? item.title : item.uri));
			return;
		}

		if (!AudioItem.areEqual(previous, item)) {
			broadcast(newBroadcast("com.lorvonix.martin.broadcast.TRACK_CHANGED"));
		}
		// Preparing is set before prepareAsync, so it always reaches listeners ahead of
		// onPrepared's Playing.
		setState(PlaybackState.Preparing);

		Intent intent = newBroadcast("com.lorvonix.martin.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.lorvonix.martin.extra.NOW_PLAYING_TEXT", getTitle());
		broadcast(intent);

		// Returns at once; playback carries on through the prepared or error listener.
		player.prepareAsync();
	}

	/**
	 * The downloaded file for uri, or null when the cache does not hold it.
	 */
	private String getCachedPath(String uri) {
		// Only the cache registered as "audio_cache.dat" is consulted; while it is not registered,
		// every FILE track streams.
		AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
		// The file must also still exist on disk; an entry whose file is gone falls back to
		// streaming.
		if (map != null && map.isCached(uri) && new File(map.getFilePath(uri)).exists()) {
			return map.getFilePath(uri);
		}
		return null;
	}

	private void stop() {
		releasePlayer();
		// Cleared, so the next play sends TRACK_CHANGED even for the same track.
		currentItem = null;
		streaming = false;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	//== Broadcasts ============================================================================

	private void setState(PlaybackState newState) {
		state = newState;
		// Mirrored into the playlist so that onPlaylistExpanded can carry it over to a replacement
		// list.
		if (playlist != null) {
			playlist.playbackState = newState;
		}

		Intent intent = newBroadcast("com.lorvonix.martin.broadcast.STATE_CHANGED");
		intent.putExtra("com.lorvonix.martin.extra.STATE", newState.name());
		intent.putExtra("com.lorvonix.martin.extra.PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = newBroadcast("com.lorvonix.martin.broadcast.ERROR");
		intent.putExtra("com.lorvonix.martin.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Receivers' filters must include CATEGORY_DEFAULT to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
