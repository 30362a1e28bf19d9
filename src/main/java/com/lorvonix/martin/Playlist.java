/*
 * Holds one list of AudioItems with a current index, and moves that index through the list in
 * plain or shuffled order under a repeat mode. PlaylistBuilder fills a list from parallel string
 * arrays and builds a Playlist from it. PlaylistLoader writes a Playlist as one JSON object to a
 * private file and reads it back, and the second constructor takes over what a loader read. The
 * shuffled order is a stored permutation of indexes, which playOrder rebuilds whenever its size no
 * longer matches the track count.
 */
package com.lorvonix.martin;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one list, the current track and the repeat and shuffle modes that pick the next.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistOrigin { AUTOMATIC, USER }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/**
	 * The file the screen saves its playlist in.
	 */
	static final String SAVED_STATE_FILE = "Audio530157_playlist.json";

	/**
	 * Counts Playlist constructions in the process; both constructors pass through the no-argument
	 * one.
	 */
	private static int playlistsBuilt;

	String playlistId;
	String name;
	String folder;
	String sourceUrl;
	String ownerClass;
	String artist;
	String album;
	String title;
	String description;
	PlaylistOrigin origin;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	Long loadedAt;
	ArrayList<AudioItem> tracks = new ArrayList<>();
	/**
	 * A permutation of 0..size-1; null until shuffle runs.
	 */
	ArrayList<Integer> shuffledOrder;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * Not range-checked: setCurrentIndex and load accept any value, and a lookup through getItem
	 * then gives null.
	 */
	private int currentIndex;

	Playlist() {
		playlistsBuilt++;
	}

	/**
	 * Takes over what the loader read from the saved file.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		this();
		Playlist source = loader.playlist;
		playlistId = source.playlistId;
		name = source.name;
		folder = source.folder;
		sourceUrl = source.sourceUrl;
		ownerClass = source.ownerClass;
		artist = source.artist;
		album = source.album;
		title = source.title;
		description = source.description;
		origin = source.origin;
		repeatMode = source.repeatMode;
		shuffleMode = source.shuffleMode;
		// The loader's list object itself is taken, not a copy. shuffledOrder is not carried over,
		// so a shuffling list draws a new order on first use.
		tracks = source.tracks;
		currentIndex = source.currentIndex;
		// The time the file was saved, in milliseconds, not the time it was read.
		loadedAt = loader.loadedTime;
	}

	public static boolean hasSavedState(Context context) {
		return context.getFileStreamPath(SAVED_STATE_FILE).exists();
	}

	public static void logState() {
		Log.d("Playlist", "playlists built: " + playlistsBuilt);
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Two lists match when they are the same list, whatever their tracks are now.
	 */
	public boolean matches(Playlist other) {
		// Compares ids only, so two lists that both lack an id match.
		return other != null && ObjectUtils.isEqual(playlistId, other.playlistId);
	}

	public boolean canPlay(int index) {
		AudioItem item = getItem(index);
		// A track is playable only if its index is valid and its uri is non-empty.
		return item != null && item.uri != null && item.uri.length() > 0;
	}

	public void shuffle() {
		shuffledOrder = new ArrayList<>();
		for (int n = 0; n < tracks.size(); n++) shuffledOrder.add(n);
		Collections.shuffle(shuffledOrder);
	}

	/**
	 * The indexes in the order they play: the shuffled order while shuffling, else the list order.
	 */
	private ArrayList<Integer> playOrder() {
		// The stored order is kept while its size equals the track count, so replacing tracks
		// without changing the count keeps the old order.
		if (shuffleMode == ShuffleMode.SHUFFLE && (shuffledOrder == null || shuffledOrder.size() != tracks.size())) {
			shuffle();
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) return shuffledOrder;

		// Sequential mode builds a fresh identity order on each call, such as [0, 1, 2] for three
		// tracks.
		ArrayList<Integer> order = new ArrayList<>();
		for (int n = 0; n < tracks.size(); n++) order.add(n);
		return order;
	}

	/**
	 * Moves to the next track. At a track's end ONE_TRACK stays on it, ALL_TRACKS wraps to the
	 * first after the last, and OFF returns false after the last. MANUAL always wraps.
	 */
	public boolean advance(AdvanceReason reason) {
		if (tracks.isEmpty()) return false;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			// Repeating one track leaves the index as it is and reports whether it still points at
			// a track.
			return isValidIndex(currentIndex);
		}

		ArrayList<Integer> order = playOrder();
		// indexOf gives -1 when the current index is not in the order, so the move goes to the
		// order's first entry. Trace: with order [2, 0, 1], current index 1 is at position 2, so
		// next is 3, past the end. A TRACK_ENDED with OFF then returns false; otherwise next wraps
		// to 0 and the current index becomes 2.
		int next = order.indexOf(currentIndex) + 1;
		if (next >= order.size()) {
			// With TRACK_ENDED only OFF gets here, since ONE_TRACK returned above, and the index
			// stays on the last track.
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) return false;
			next = 0;
		}
		currentIndex = order.get(next);
		return true;
	}

	/**
	 * Moves to the previous track; the first track stays where it is and gives false.
	 */
	public boolean previous() {
		if (tracks.isEmpty()) return false;
		ArrayList<Integer> order = playOrder();
		int position = order.indexOf(currentIndex);
		// A position of -1 (index not in the order) or 0 moves to the first entry of the order and
		// returns false.
		if (position <= 0) {
			currentIndex = order.get(0);
			return false;
		}
		currentIndex = order.get(position - 1);
		return true;
	}

	/**
	 * Builds a playlist from the screen's resource arrays (files, titles, descriptions, types).
	 */
	public static class PlaylistBuilder {

		public enum ExpanderState { PENDING, RUNNING, RESOURCES, DONE, CANCELLED }

		String playlistId;
		String sourceUrl;
		String ownerClass;
		String artist;
		String album;
		String title;
		String description;
		PlaylistOrigin origin;
		RepeatMode repeatMode = RepeatMode.OFF;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		/**
		 * Volatile, so a cancel from another thread is seen by a running addTracks loop.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;
		private final ArrayList<AudioItem> tracks = new ArrayList<>();

		/**
		 * The context is not used, and playlistId and sourceUrl stay null.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String playlistId, String sourceUrl) {
			this.playlistId = playlistId;
			this.sourceUrl = sourceUrl;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			addTracks(files, titles, descriptions, types);
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == ExpanderState.PENDING) state = ExpanderState.RUNNING;
			// Stops at the first check that sees CANCELLED and keeps the tracks added so far.
			// Titles, descriptions and types are read at the same indexes, so each of them must be
			// at least as long as files.
			for (int n = 0; n < files.length && !isCancelled(); n++) {
				AudioItem item = new AudioItem(files[n], titles[n], descriptions[n], AudioItem.StreamType.parse(types[n]));
				// Artist and album are copied as they are when the tracks are added, so set them
				// on the builder first.
				item.artist = artist;
				item.album = album;
				tracks.add(item);
			}
			return this;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.sourceUrl = sourceUrl;
			playlist.ownerClass = ownerClass;
			playlist.artist = artist;
			playlist.album = album;
			playlist.title = title;
			playlist.description = description;
			playlist.origin = origin;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// A copy, so tracks added to the builder later do not change the built list.
			playlist.tracks = new ArrayList<>(tracks);
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			// A cancelled builder stays CANCELLED, but build still returns the tracks gathered.
			if (!isCancelled()) state = ExpanderState.DONE;
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in internal storage, with the time it was saved.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

		volatile LoaderState state = LoaderState.PENDING;
		long loadedTime;
		Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when nothing was saved under the name.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0 && !isCancelled()) bytes.write(buffer, 0, count);
				// A cancelled load returns with state CANCELLED and playlist unchanged, and the
				// stream is still closed in finally.
				if (isCancelled()) return;

				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist result = new Playlist();
				// A missing key gives null, which matches save: on Android, a JSONObject put with
				// a null value stores no key.
				result.playlistId = json.optString("id", null);
				result.name = json.optString("name", null);
				result.folder = json.optString("folder", null);
				result.sourceUrl = json.optString("source", null);
				result.ownerClass = json.optString("owner", null);
				result.artist = json.optString("artist", null);
				result.album = json.optString("album", null);
				result.title = json.optString("title", null);
				result.description = json.optString("description", null);
				if (json.has("origin")) result.origin = PlaylistOrigin.valueOf(json.getString("origin"));
				// repeatMode, shuffleMode, currentIndex, tracks, each track's uri and type, and
				// savedAt are required; a missing one throws JSONException and the state becomes
				// FAILED.
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.currentIndex = json.getInt("currentIndex");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int n = 0; n < tracks.length(); n++) {
					JSONObject track = tracks.getJSONObject(n);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.StreamType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					result.tracks.add(item);
				}
				loadedTime = json.getLong("savedAt");
				playlist = result;
				state = LoaderState.LOADED;
			}
			catch (JSONException e) {
				state = LoaderState.FAILED;
				// JSON errors are rethrown as IOException, so callers handle one exception type.
				throw new IOException(e);
			}
			finally {
				in.close();
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.playlistId);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("source", playlist.sourceUrl);
				json.put("owner", playlist.ownerClass);
				json.put("artist", playlist.artist);
				json.put("album", playlist.album);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				if (playlist.origin != null) json.put("origin", playlist.origin.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("type", item.streamType.name());
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// The save time is kept in loadedTime and written as savedAt, which load reads
				// back into loadedTime.
				loadedTime = System.currentTimeMillis();
				json.put("savedAt", loadedTime);

				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
				state = LoaderState.LOADED;
			}
			catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}
	}
}
