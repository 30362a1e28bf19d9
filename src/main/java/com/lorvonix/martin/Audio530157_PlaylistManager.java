/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to receivers in this process through LocalBroadcastManager. Load reads
 * a file through PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. Expand builds a new playlist from that stored one plus string-array resources,
 * and may then save it; save writes currentPlaylist to a file. Each status change is kept in a
 * volatile field and committed to SharedPreferences, which the static query methods read back.
 * Cancel requests are seen on the main thread in onStartCommand and set flags that the worker
 * checks between steps.
 */
package com.lorvonix.martin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lorvonix.martin.Playlist.PlaylistBuilder;
import com.lorvonix.martin.Playlist.PlaylistBuilder.ExpanderState;
import com.lorvonix.martin.Playlist.PlaylistLoader;
import com.lorvonix.martin.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio530157_PlaylistManager extends IntentService {

	/**
	 * Request actions and broadcast actions share this one prefix, which actionPrefix() exposes.
	 */
	static final String ACTION_PREFIX = "com.lorvonix.martin.Audio530157.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, distinct from ACTION_PREFIX.
	 */
	static final String EXTRA_PREFIX = "com.lorvonix.martin.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MSECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Status is stored under PREF_STATUS in this private preferences file, so the last status can
	 * be read through getStatus from any ContextWrapper, even with no service instance alive.
	 */
	private static final String PREFS_NAME = "com.example.player.Audio530157.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy but read by the worker thread, so
     * volatile makes a cancel visible to the running job.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared across service instances: set by a load, replaced by an expand, read by expand and
     * save, and reachable through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	public Audio530157_PlaylistManager() {
		super("Audio530157_PlaylistManager");
	}
	
	public static String actionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @see IntentService
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// try to tell loader thread to stop its dirty work
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.state == LoaderState.PENDING || this.loader.state == LoaderState.RUNNING)
				this.loader.state = LoaderState.CANCELLED;
		}
		if (this.builder != null) {
			if (this.builder.state == ExpanderState.PENDING || this.builder.state == ExpanderState.RUNNING)
				this.builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancel requests are handled here rather than queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread before the intent is queued, so a cancel takes effect while a
	    // job is still running. The cancel intent is still passed to super and later reaches
	    // onHandleIntent, which ignores it.
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null)
                    loader.state = LoaderState.CANCELLED;
	            if (builder != null)
	                builder.cancel();
                stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status goes to LOADING here; loadPlaylist then moves it to FRESH, STALE, NOT_FOUND
			// or ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns; a cancelled builder left from an earlier expand
				// also counts.
				if (cancelled || (this.loader != null && this.loader.isCancelled())
				 || (this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) { // send loaded broadcast
					if (playlist != null) {
								
						final Intent response = new Intent();
						response.setAction(PLAYLIST_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast is sent, so a receiver of PLAYLIST_LOADED
						// finds it through getCurrentPlaylist.
						currentPlaylist = playlist;
						
						response.putExtra(EXTRA_FILENAME, filename);
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(response);
					}
					return;
				} else { // send file-not-loaded broadcast
					// No playlist and no cancel: EXTRA_STATUS carries the status loadPlaylist
					// left, such as STALE for an old file or NOT_FOUND.
					final Intent response = new Intent();
					response.setAction(PLAYLIST_NOT_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_STATUS, status.name());
					response.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(response);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist already loaded or set in this process.
				Playlist src = currentPlaylist;
				if (src == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
					return;
				}
				String id = src.playlistId;					
				final int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);					
				final int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);					
				final int typesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist playlist;
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.playlistId);
					return;
				} else if (src == null) {
					playlist = null;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while the
						// tracks are built; the source's artist, album, title and description are
						// copied over.
						this.builder = new PlaylistBuilder(src.playlistId, src.sourceUrl);
						if (this.builder != null) {
							String[] fileNames = res.getStringArray(filesResource);
							String[] titles = res.getStringArray(titlesResource);
							String[] descriptions = res.getStringArray(descriptionsResource);
							String[] trackTypes = res.getStringArray(typesResource);
							this.builder.artist = src.artist;
							this.builder.album = src.album;
							this.builder.title = src.title;
							this.builder.description = src.description;
							playlist = this.builder.addTracks(fileNames, titles, descriptions, trackTypes).build();	
						} else
							playlist = null;
					} else
						playlist = null;
				}
				
				// check again for cancellation before publishing the result
				if (this.builder != null && this.builder.isCancelled()) {
					// Cancellation is checked again after building, since a cancel may arrive
					// while addTracks and build run.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
					return;
				} else if (playlist != null) {
					// AudioService receives the source playlist, while currentPlaylist is replaced
					// below by the expanded one.
					setStatus(PlaylistStatus.EXPANDED);
					// hand the source playlist to AudioService
					AudioService.onPlaylistExpanded(src);
					if (playlist != null) {
						// let everyone know we've expanded the playlist				
						final Intent response = new Intent();
						response.setAction(PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(response);
					}
					// now is a good time to save the playlist, if appropriate
					if (save)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
					return;
				}				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment, loaded or expanded.
				setStatus(PlaylistStatus.SAVING);					
				Playlist src = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(src, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only if the load finished without cancel or FAILED state and its age fits
	 * maxAge. Example: maxAge 86,400,000 ms (one day) and loadedTime two days before now gives age
	 * 172,800,000, so status becomes STALE and null is returned. A negative age, from a loadedTime
	 * later than now, also counts as stale. The loader is put in the field before load so a cancel
	 * can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// don't process the content if we were canceled
				if (!cancelled && !loader.isCancelled() && loader.state != LoaderState.FAILED) {
					// maxAge <= 0 means no age limit
					long age = (now - loader.loadedTime);
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// A fresh playlist is also handed to AudioService before it is returned.
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.setPlaylist(playlist);
					} else // playlist is more than maxAge old
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Replaces the loader field with one built from the playlist; the SAVING status set here keeps
	 * onDestroy from cancelling it. Ends with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist(Playlist src, String filename) {
		if (src == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		} else
			setStatus(PlaylistStatus.SAVING);
    	loader = new PlaylistLoader(src);
    	if (loader == null)
    		return;
    	try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
	
	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Updates the in-memory field and the stored copy together, so both always agree after each
	 * call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		// commit writes synchronously, so a getStatus call made right after this returns sees the
		// new value.
		editor.commit();
	}
	
    /**
     * EXTRA_STATUS is taken from the current status, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String id) {
    	final Intent broadcast = new Intent();
    	broadcast.setAction(ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	if (id != null)
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcast);
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The status checks read the stored preference, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||	status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||	status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A missing key gives UNKNOWN; stored names come from setStatus through name(), which valueOf
	 * turns back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio530157_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L); // ZERO = FOREVER
		return intent;
	}
	
	/**
	 * Replaces the shared playlist without changing the stored status.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
