/*
 * Keeps one in-memory map of cached audio entries, keyed by URL, as the current cache. It starts
 * separate services to download files, to load and save maps, and to record downloads made for
 * other caches, and it turns their local broadcasts back into its own. Maps are shared by name
 * through a static registry, so a service handed only a cache name can reach the map. Each
 * download keeps the service in the foreground until its result comes back: `activeDownloads` and
 * `pendingUrls` count and track downloads, and when the count reaches zero a dirty map is saved
 * and the notification removed. `onCreate` must register the receivers before commands arrive, and
 * `onDestroy` unregisters them, saves if needed and drops the current map.
 */
package com.lorvonix.martin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*******************************************************************************
 * Manages the audio cache: downloads files into it, loads and saves the
 * cache maps, and broadcasts changes of their state.
 ******************************************************************************/
public class AudioCacheService extends Service implements AudioCacheApi
{
    // Cache file storage
    private static Map<String, AudioCacheMap> cacheRegistry;

    // Actions
    public static final String ACTION_START = "com.lorvonix.martin.AudioCache.action.START";
    /**
     * `onStartCommand` dispatches on these actions. `LOAD_CACHE` and `SAVE_CACHE` fall back to the
     * current cache name when no file name is given, and `START` and `SET_ITEM` do nothing there.
     */
    public static final String ACTION_LOAD_CACHE = "com.lorvonix.martin.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.lorvonix.martin.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.lorvonix.martin.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.lorvonix.martin.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.lorvonix.martin.AudioCache.action.DELETE";

    // Extra data identifiers
    public static final String EXTRA_FILENAME = "com.lorvonix.martin.extra.FILENAME";
    /**
     * `ONLY_IF_CHANGED` is read by the `SAVE_CACHE` command. `MERGE_AND_DELETE` is read from the
     * loader's broadcasts and chooses the merge path in the loader receiver.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lorvonix.martin.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.lorvonix.martin.extra.MERGE_AND_DELETE";
    public static final String EXTRA_FROM_URI = "com.lorvonix.martin.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lorvonix.martin.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.lorvonix.martin.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUTOPLAY = "com.lorvonix.martin.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.lorvonix.martin.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.lorvonix.martin.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.lorvonix.martin.extra.ERROR_MESSAGE";

    // Broadcasts
    public static final String BROADCAST_DOWNLOADED = "com.lorvonix.martin.AudioCache.broadcast.DOWNLOADED";
    /**
     * Every broadcast below goes through `localBroadcastManager`, so only receivers in this
     * process get it, and each one carries `CATEGORY_DEFAULT`.
     */
    public static final String BROADCAST_DELETED = "com.lorvonix.martin.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.lorvonix.martin.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lorvonix.martin.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lorvonix.martin.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.lorvonix.martin.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.lorvonix.martin.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_LOADED = "com.lorvonix.martin.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.lorvonix.martin.AudioCache.broadcast.SAVED";

    /**
     * Holds the entry key (the URL) in `STATUS_CHANGE` and `ERROR` broadcasts. `broadcastError`
     * puts an empty string here.
     */
    public static final String EXTRA_FILE = "com.lorvonix.martin.extra.FILE";


    // User interface
    private NotificationManager notificationManager;
    /**
     * Built on first use and then reused, so each progress update changes the one notification
     * instead of making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads holding the foreground notification. `startForegroundNotification` adds
     * one, and the receivers or `download` take one away. Each decrement clamps the count at zero,
     * and reaching zero triggers `saveIfChanged` and `stopForeground`.
     */
    private int activeDownloads;

    // Service handling
    private long lastChangeTime;
    /**
     * Compared with `lastChangeTime` to decide whether the map is dirty. It only changes when a
     * save succeeds, when it takes the value of `saveStartTime`.
     */
    private long lastSaveTime;
    /**
     * Set when a save is started and copied into `lastSaveTime` only when that save reports
     * `SAVED`.
     */
    private long saveStartTime;
    /**
     * Set of URLs being downloaded. It is created lazily, and the receivers set it back to null
     * when they remove its last URL, so every reader checks for null.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the cache being saved. `startSave` refuses a second save of the same name while it
     * is set, and the saver receiver clears it to "" on `SAVED`, `CANCELLED` or `ERROR`.
     */
    private String savingFileName;
    /**
     * Name of the cache being loaded. It stops `loadFile` from starting a second load of the same
     * name.
     */
    private String loadingFileName;

    // Service callbacks
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Created and registered in `onCreate` and unregistered in `onDestroy`. Each one is null
     * whenever it is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Cache data
    String cacheName = "";
    /**
     * Checked after every saver result: a non-empty name is passed to `loadFile` and then cleared.
     * `loadFile` also clears it when it starts that same name.
     */
    private String pendingLoadFileName = "";

    // Listen for deletions on the audio cache
    private AudioCacheMap.EntryDeleteListener cacheDeleteListener = new AudioCacheMap.EntryDeleteListener() {
        // Given to every map this service makes current, so entry deletions done by the map turn
        // into `DELETED` or `ERROR` broadcasts from this service.
        @Override
        public void onEntryDeleted(String key, String path, boolean success) {
            // A failed delete is reported as an `ERROR` broadcast whose message includes the file
            // path.
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The field initializer gives a map before `onCreate` runs, but without the state listener.
     * `onCreate` attaches it, and replaces the map if it is null or `AudioCacheMap.EMPTY`.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);

    // Keep track of items being downloaded
    private AudioCacheApi.StateListener cacheStateListener = new AudioCacheApi.StateListener() {
        @Override
        public void onStateChanged(String key, CacheItem.CacheState state) {
            // Each state change of any entry marks the map dirty, so the next `saveIfChanged`
            // saves it.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast the state change message
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            // The change is broadcast first and then forwarded to `stateListener`, which is done
            // only when a listener is set.
            localBroadcastManager.sendBroadcast(intent);
            if (stateListener != null)
                stateListener.onStateChanged(key, state);
        }
    };

    // Broadcasting
    LocalBroadcastManager localBroadcastManager;

    // Audio cache state listener
    private AudioCacheApi.StateListener stateListener;

    /**
     * Static so that the field initializer can call it. The same value is passed to every map this
     * service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    // Show a download notification, and add to active download count
    private void startForegroundNotification(Notification notification) {
        // The count goes up before `startForeground`. Repeated calls use the same notification id,
        // so they replace one notification instead of adding more.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

	// Add a cache map for a named cache
	public static void putCache(String cacheName, AudioCacheMap cacheMap) {
        // A null or empty name is ignored. A null map removes the name. The registry is a
        // `ConcurrentHashMap` created on first use, so it stays null until a map is first put.
        if (cacheName != null && cacheName.length() > 0) {
            if (AudioCacheService.cacheRegistry == null)
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();
            if (AudioCacheService.cacheRegistry != null) {
                if (cacheMap != null)
                    AudioCacheService.cacheRegistry.put(cacheName, cacheMap);
                else
                    AudioCacheService.cacheRegistry.remove(cacheName);
            }
        }
    }

    // Returns true if the file is marked as not found
    static boolean isNotFound(Context context, String file) {
        // An empty name gives false, and a null name is not accepted because length() is called on
        // it.
        boolean notFound = false;
        if (file.length() > 0) {
            // Flags are kept in the private preferences file "AudioCacheService" under "notfound_"
            // plus the name, and default to false.
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                notFound = preferences.getBoolean("notfound_" + file, false);
        }
        return notFound;
    }

    // Start async save to disk
	private void startSave(String cacheName, AudioCacheMap cacheMap) {
        // Nothing happens for an empty name, a null map, or a name that is already being saved.
        // The map is put into the registry first, because the saver is given only the name. The
        // save start time is recorded before the saver starts, so that changes made during the
        // save still count as unsaved afterwards.
        if (cacheName != null && cacheName.length() > 0 && cacheMap != null && !cacheName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(cacheName, cacheMap);
            intent.putExtra(EXTRA_FILENAME, cacheName);
            this.savingFileName = cacheName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Returns a cached audio cache map for the named cache
    public static AudioCacheMap getCache(String cacheName) {
	    // Returns null for a null or empty name, when no map has been registered yet, or for an
	    // unknown name.
	    if (cacheName != null && cacheName.length() > 0 && AudioCacheService.cacheRegistry != null)
	        return AudioCacheService.cacheRegistry.get(cacheName);
	    return null;
    }

    // Mark a file as not found
    private static void markNotFound(Context context, String file) {
        // A null or empty name writes nothing. `apply()` writes the flag asynchronously.
        if (file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService",Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    // Save the audio cache to file
    private void saveIfChanged() {
        // Saves under the current `cacheName`, so a clean map, or a save of that name already
        // running, starts nothing.
        if (hasChangedSinceSave()) {
            startSave(cacheName, currentCache);
        }
    }

    // Send ALREADY_IN_CACHE
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Returns true if the cache has changed since the last save
    private boolean hasChangedSinceSave() {
        // For example, with a change at 5000 ms and a save that started at 4000 ms, the map stays
        // dirty after that save succeeds, because `lastSaveTime` becomes 4000.
        return (lastChangeTime > lastSaveTime);
    }

    // Get the notification builder
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel that `onCreate` creates on Android
            // O and later. The notification is ongoing and only alerts once, so progress updates
            // stay silent.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    // Add a pending download
    private void addPendingUrl(String url) {
        // The set is created again here after the receivers have set it to null.
        if (this.pendingUrls == null)
            this.pendingUrls = new ArraySet<>();
        this.pendingUrls.add(url);
    }

    void requestSave(String cacheName) {
        // Always saves `currentCache`, using the given name as the file to save it to.
        startSave(cacheName, this.currentCache);
    }

    public void setItemProgress(String key, int progress) {
        // Progress and state calls do nothing once `currentCache` is null, which is the case after
        // `onDestroy`.
        if (this.currentCache != null)
            this.currentCache.setProgress(key, progress);
    }

    public void setItemProgressState(String key, int progress, CacheItem.CacheState cacheState) {
        if (this.currentCache != null)
            this.currentCache.setProgressState(key, progress, cacheState);
    }

    public void setItemState(String key, CacheItem.CacheState cacheState) {
        if (this.currentCache != null)
            this.currentCache.setState(key, cacheState);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Load a cache from disk (or switch if it's in RAM)
	void switchCache(String cacheName, boolean merge) {
	    // Looks the name up in the static registry. A map that is already there becomes current
	    // without reading the disk.
	    AudioCacheMap cacheMap = getCache(cacheName);

	    if (cacheMap == null) {
            // Create a new empty cache for the name
            this.currentCache = new AudioCacheMap(defaultCacheSize(), this.cacheDeleteListener);
            this.currentCache.stateListener = this.cacheStateListener;
            AudioCacheService.putCache(cacheName, this.currentCache);
            // Request this map to be loaded from disk, as it may have been stored there
            loadFile(cacheName);
        } else {
            // The listeners are attached again because a map from the registry may have been made
            // by someone else or earlier. Without them its changes would not be broadcast or mark
            // the map dirty.
            cacheMap.deleteListener = this.cacheDeleteListener;
            cacheMap.stateListener = this.cacheStateListener;
            // If an existing cache is explicitly being loaded, merge it with the current one
            if (merge && this.currentCache != null && cacheMap != this.currentCache)
                cacheMap.mergeFrom(this.currentCache);
            // Switch to the cache
            this.currentCache = cacheMap;
        }

        // Swap to the cache
        this.cacheName = cacheName;
	}


    /**
     * Returns true when the URL is already pending, when it was queued, or when it is already on
     * disk. It returns false for a null or empty URL, for a null `currentCache`, or when
     * `CachePolicy.canDownload()` refuses.
     */
    public boolean download(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Returning early for a pending URL keeps a second request from raising `activeDownloads`
        // a second time.
        if (isPending(url))
            return true;

        // Show download notification
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count goes up here, before any cache or policy check. It comes back down in the
        // receivers, for URLs that were pending or requested for the current cache, or below
        // when no download was started.
        startForegroundNotification(notification);

        // Stays false for a null or empty URL, a missing map, or when policy forbids downloading.
        // A download is needed when overwriting, when the URL is not cached, or when its recorded
        // file is gone.
        boolean queued = false;

        if (this.currentCache != null && url != null && url.length() > 0) {

            // If the item is already in the cache, and we're not forced to overwrite, we're done
            if (overwrite || !this.currentCache.isCached(url) || !new File(this.currentCache.getFilePath(url)).exists()) {

                // Check that the caching options allow downloading
                if (CachePolicy.canDownload()) {

                    // Mark the item as queued
                    this.currentCache.setState(url, CacheItem.CacheState.QUEUED);

                    // Create folder if necessary
                    new File(this.currentCache.getDirectory()).mkdirs();

                    // Create a target path
                    final String targetPath = this.currentCache.generateTempPath(url);

                    // Update the item information with the new path
                    this.currentCache.setFilePath(url, targetPath);

                    // Asynchronously fetch the file
                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    // The target path is read back from the map after `setFilePath`, so the
                    // downloader writes to the temp path generated above. The cache name and a
                    // timestamp go along so that results can be matched to a cache later.
                    downloadIntent.putExtra(EXTRA_FROM_URI, url);
                    downloadIntent.putExtra(EXTRA_TO_PATH, this.currentCache.getFilePath(url));
                    downloadIntent.putExtra("com.lorvonix.martin.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    downloadIntent.putExtra("com.lorvonix.martin.extra.AUDIO_CACHE_FILENAME", cacheName);
                    downloadIntent.putExtra("com.lorvonix.martin.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    // The downloader is always told not to overwrite. The `overwrite` argument
                    // only decides, above, whether a download starts.
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.lorvonix.martin.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The downloader is started with plain `startService`. Its results come back
                    // as local broadcasts to `FileDownloaderReceiver`.
                    startService(downloadIntent);

                    // This URL is now pending
                    addPendingUrl(url);
                    // This is a queued operation
                    queued = true;
                }
            } else {
                // Already on disk: the state is set to READY and the call still returns true.
                this.currentCache.setState(url, CacheItem.CacheState.READY);
                // Send a broadcast to notify that this file has already been downloaded
                broadcastAlreadyInCache(url, this.currentCache.getFilePath(url));
                // A file already on disk still counts as success, but is not added to
                // `pendingUrls`, so the check below removes the count added above.
                queued = true;
            }

        }
        // A URL that is not pending now started no download, so its count comes back down
        if (!isPending(url)) {
            // For example, with the count at 0, a request for a cached URL raises it to 1, finds
            // the URL not pending and drops it back to 0, which saves if dirty and leaves the
            // foreground. A queued URL is pending, so its count stays until a receiver handles the
            // result.
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0; // Just in case...
                saveIfChanged();
                stopForeground(true);
            }
        }
        // Also true in the already-cached case, so true does not always mean that a download was
        // started.
        return queued;
    }

    public String getCacheDirectory() {
	    // Returns "" when there is no current map.
	    if (this.currentCache != null)
	        return currentCache.getDirectory();
	    return "";
    }

    void loadFile(String cacheName) {
	    // A second load of the name already loading is ignored. loadingFileName is cleared by the
	    // loader receiver on LOADED, CANCELLED, FILE_NOT_FOUND and ERROR.
	    if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(this.loadingFileName)) {
            // The loader is started with plain `startService`, and its results arrive at
            // `AudioCacheLoaderReceiver`.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, cacheName);
            this.loadingFileName = cacheName;
            startService(intent);
            // Starting the load that was waiting for a save also clears that waiting request.
            if (cacheName.equals(this.pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    void broadcastDeleted(String fromUri, String toPath) {
        // Sent by the delete listener and by the `deleteItem` callback, carrying the key and the
        // removed path.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void setItemMerged(String key, boolean merged) {
        // Does nothing when there is no current map.
        if (this.currentCache != null) {
            this.currentCache.setMerged(key, merged);
        }
    }

    void broadcastError() {
        // A generic error with an empty file and no message. It is used for saver errors, loader
        // failures and downloader errors that have no message.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String message) {
        // An error carrying the file key and a readable message. It is used for failed deletes.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Returns true if the URL is still being downloaded
    boolean isPending(String url) {
        // False for a null URL or when no URLs are pending.
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    public boolean downloadFile(String url) {
        // Default is not to overwrite, default is not to autoplay, and no autoplay intent
        return download(url, false, false, null);
    }

	public boolean deleteItem(final String url) {
        // Deleting is gated on the same `CachePolicy.canDownload()` check as downloading, and
        // needs the URL to be cached.
        boolean queued = false;

        if (this.currentCache != null && url != null && url.length() > 0) {
            if (CachePolicy.canDownload() && this.currentCache.isCached(url)) {
                final String path = this.currentCache.getFilePath(url);
                if (path != null && path.length() > 0) {
                    // An existing file is deleted on a background task, and the entry is reset in
                    // the callback. A file that is already gone resets the entry at once, and no
                    // `DELETED` broadcast is sent.
                    if (new File(path).exists()) {
                        // Remove any data marked as cached
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                // This runs after the delete finishes and reads currentCache at
                                // that moment, not the map that was current when the delete
                                // started. After onDestroy there is none.
                                if (result) {
                                    // Set online/cache state
                                    if (AudioCacheService.this.currentCache != null) {
                                        AudioCacheService.this.currentCache.setMerged(url, false);
                                        AudioCacheService.this.currentCache.setState(url, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // The path captured above is what gets deleted, even if the entry's path
                        // changes before the task runs.
                        deleteTask.execute(path);
                    } else {
                        // Set online/cache state
                        this.currentCache.setMerged(url, false);
                        this.currentCache.setState(url, CacheItem.CacheState.READY);
                    }
                }
                // True whenever policy allows it and the URL is cached, even when the stored path
                // is empty and nothing was done.
                queued = true;
            }
        }
        return queued;
    }

    public CacheItem getItem(String key) {
        // With no current map this returns `CacheItem.empty()`, never null.
        if (this.currentCache != null)
            return this.currentCache.getItem(key);
        return CacheItem.empty();
    }

    public boolean hasItem(String key) {
        // False when there is no current map.
        if (this.currentCache != null)
            return this.currentCache.hasItem(key);
        return false;
    }

    public boolean isCached(String key) {
        // False when there is no current map.
        if (this.currentCache != null)
            return this.currentCache.isCached(key);
        return false;
    }

    public String getFilePath(String key) {
        // "" when there is no current map.
        if (this.currentCache != null)
            return this.currentCache.getFilePath(key);
        return "";
    }

    public String getItemName(String key) {
        // "" when there is no current map.
        if (this.currentCache != null)
            return this.currentCache.getItemName(key);
        return "";
    }

    void broadcastLoaded(String cacheName) {
        // Tells listeners which cache name has finished loading.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String cacheName) {
        // Used for both save and load cancellations, with only the cache name.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cacheName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    // Handles file downloader broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Check whether the request was made for the current cache
            String intentCacheName = intent.getStringExtra("com.lorvonix.martin.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the cache that is current now. Results
            // for other caches are still applied when the current map already has the URL, through
            // `hasItem`.
            final boolean isMyRequest = (intentCacheName != null && intentCacheName.equals(cacheName));


            // `DOWNLOADING` marks the entry and adds the URL to `pendingUrls`, then sends this
            // service's own `DOWNLOADING` broadcast with the same URI and path.
            if ("com.lorvonix.martin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isMyRequest || currentCache.hasItem(url))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setState(url, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, url);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }

            } else if ("com.lorvonix.martin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isMyRequest || currentCache.hasItem(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Setting the state fires `cacheStateListener`, which broadcasts
                        // `STATUS_CHANGE` and marks the map dirty.
                        currentCache.setMerged(url, true);
                        currentCache.setState(url, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay is fired only when the downloader echoes the flag. A cancelled
                        // `PendingIntent` is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This must be read before the URL is removed from `pendingUrls`, because
                        // `isPending` would be false afterwards.
                        boolean decrementPendingCount = isMyRequest || isPending(url);

                        // Mark as no longer pending
                        if (pendingUrls != null) {
                            // Removing the last URL sets the set back to null.
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // Broadcast
                        broadcastDownloaded(url, path);

                        // Only downloads this service counted are uncounted. For example, with two
                        // downloads the count goes from 2 to 1 and the service stays in the
                        // foreground, and only the second result saves and stops it.
                        if (decrementPendingCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // Just in case...
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Hand downloads for other caches to the updater
                    if (!isMyRequest) {
                        // A download whose cache name differs from the current one is handed to
                        // `AudioCacheUpdater` as a foreground service, together with all the
                        // downloader's extras, the cache name, the key and the path. This can run
                        // as well as the block above when the current map also has that URL.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        if (intentCacheName != null && !intentCacheName.isEmpty()
                                && url != null && !url.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.lorvonix.martin.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.lorvonix.martin.extra.AUDIO_CACHE_FILENAME", intentCacheName);
                            updaterIntent.putExtra("com.lorvonix.martin.extra.KEY", url);
                            updaterIntent.putExtra("com.lorvonix.martin.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.lorvonix.martin.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isMyRequest || currentCache.hasItem(url))) {
                    // Byte counts default to 0 when missing, and are passed to `setProgress` as
                    // ints.
                    long progress = intent.getLongExtra("com.lorvonix.martin.extra.PROGRESS_BYTES", 0);
                    long progressMax = intent.getLongExtra("com.lorvonix.martin.extra.TOTAL_BYTES", 0);

                    // The notification shows just the file name. For example, "a/b/c.mp3" shows
                    // "c.mp3". A backslash is tried only when there is no forward slash, and a
                    // name with neither is shown whole.
                    String filename = intent.getStringExtra(EXTRA_TO_PATH);
                    String content = "";
                    if (filename != null) {
                        int pos;
                        if ((pos = filename.lastIndexOf('/')) < 0)
                            pos = filename.lastIndexOf('\\');
                        if (pos >= 0)
                            content = filename.substring(pos + 1);
                        else
                            content = filename;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(content)
                            .setProgress((int) progressMax, (int) progress, false)
                            .build();
                    // Uses the same id as `startForeground`, so the foreground notification is
                    // updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.lorvonix.martin.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // The entry is marked `CANCELLED`. The count and pending set change only for this
                // cache's requests or for pending URLs.
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isMyRequest || currentCache.hasItem(url))) {
                    currentCache.setState(url, CacheItem.CacheState.CANCELLED);

                    if (isMyRequest || isPending(url)) {
                        // Mark as no longer pending
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // Just in case...
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.lorvonix.martin.FileDownloader.broadcast.ERROR".equals(action)) {

                // The entry is marked `ERROR`. A non-empty message from the downloader is passed
                // on with the URL, otherwise a generic error with no file is sent.
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isMyRequest || currentCache.hasItem(url))) {
                    currentCache.setState(url, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, url);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // Notify the broadcast receiver of the error
                        broadcastError();
                    }

                    // Errors end a download just as `DOWNLOADED` and `CANCELLED` do, so the count
                    // comes down here too.
                    if (isMyRequest || isPending(url)) {
                        // Mark as no longer pending
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // Just in case...
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    // Handles cache updater broadcasts
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results for downloads that were handed to `AudioCacheUpdater` for another cache.
         * Only pending URLs change the count.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lorvonix.martin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String url = intent.getStringExtra("com.lorvonix.martin.extra.KEY");
                if (url != null && url.length() > 0) {

                    String path = intent.getStringExtra("com.lorvonix.martin.extra.PATH");

                    // Autoplay is fired here because the updater receives the original extras,
                    // which include the flag and the intent.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(url)) {
                        // Mark as no longer pending
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // `DOWNLOADED` is broadcast in both branches. Only a pending URL also
                        // leaves the pending set and lowers the count.
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // Just in case...
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }

            } else if ("com.lorvonix.martin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.lorvonix.martin.extra.KEY");
                // Cancellations and errors from the updater are not broadcast. They only release a
                // pending URL's count.
                if (url != null && url.length() > 0 && isPending(url)) {
                    // Mark as no longer pending
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0; // Just in case...
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.lorvonix.martin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra("com.lorvonix.martin.extra.KEY");
                // Same handling as `CANCELLED`: no broadcast, and only pending URLs lower the
                // count.
                if (url != null && url.length() > 0 && isPending(url)) {
                    // Mark as no longer pending
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0; // Just in case...
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }
        }
    }

    // Handles cache saver broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results are applied only when they name the cache being saved, so stale results from
         * earlier saves are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lorvonix.martin.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    // Save the time the save started, so that changes made while it ran stay dirty
                    lastSaveTime = saveStartTime;
                    // Broadcast completion
                    Intent response = new Intent();
                    response.setAction(BROADCAST_SAVED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_FILENAME, cacheName);
                    localBroadcastManager.sendBroadcast(response);
                    // Clearing the name allows the next save of this cache. A waiting load is
                    // started only after the save is finished.
                    savingFileName = "";
                    // Load the pending item
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.lorvonix.martin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // A cancelled save leaves `lastSaveTime` as it was, so the map stays dirty and the
                // next `saveIfChanged` tries again.
                String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    broadcastCancelled(cacheName);
                    savingFileName = "";
                    // Load the pending item
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.lorvonix.martin.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // After a failed save the map also stays dirty. Only a generic error is broadcast.
                String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheName != null && cacheName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Load the pending item
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    // Handles cache loader broadcasts
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results, both normal loads and merge-and-delete loads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lorvonix.martin.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Get the cache name
                String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheName != null && cacheName.length() > 0) {

                    // Merge-and-delete: the loaded map for a different name takes in the current
                    // map's entries and becomes current, registered under the current name. The
                    // old name's file is then deleted and flagged not found, and the name is taken
                    // out of the registry. For example, with current "a" and loaded "b", the
                    // registry ends with "a" pointing at the merged map and no "b", and the flag
                    // "notfound_b" is true.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                        // Switch to the cache
                        boolean mergeAndDeleteSucceeded = false;
                        // A name equal to the current cache is skipped, and no `LOADED` broadcast
                        // is sent.
                        if (cacheName.length() > 0 && !cacheName.equals(AudioCacheService.this.cacheName)) {

                            AudioCacheMap cacheMap = getCache(cacheName);

                            // If the loader left no map under this name, nothing is merged and
                            // nothing is broadcast.
                            if (cacheMap != null) {

                                // Swap to the cache
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = cacheDeleteListener;
                                    cacheMap.stateListener = cacheStateListener;
                                    // If an existing cache is explicitly being loaded, merge it with the current one
                                    if (cacheMap != currentCache && currentCache != null)
                                        cacheMap.mergeFrom(currentCache);
                                    currentCache = cacheMap;
                                    // Registered under the current name, not the loaded one, so
                                    // later lookups and saves of the current name find the merged
                                    // map.
                                    AudioCacheService.putCache(AudioCacheService.this.cacheName, currentCache);
                                }

                                // Attempt to delete the old file
                                File file = getFileStreamPath(cacheName);
                                // `getFileStreamPath` resolves the name inside the app's private
                                // files folder, where the cache file is expected.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the file asynchronously; the result is ignored
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Mark the file as not found
                                AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
                                // Remove from registry
                                if (cacheName.length() > 0 && AudioCacheService.cacheRegistry != null)
                                    AudioCacheService.cacheRegistry.remove(cacheName);
                                // Done
                                mergeAndDeleteSucceeded = true;
                            }
                        }

                        // Actions on successful merge and delete
                        if (mergeAndDeleteSucceeded) {
                            lastChangeTime = System.currentTimeMillis(); // Ensures the cache will be resaved
                            // Only a successful merge is broadcast as loaded, and under the loaded
                            // name.
                            broadcastLoaded(cacheName);
                        }

                    } else {

                        // A normal load is applied only if its name is still the current cache. A
                        // load for a name that is no longer current just releases
                        // `loadingFileName`.
                        if (cacheName.equals(AudioCacheService.this.cacheName)) {
                            // With `merge` set, the registered map takes in the current map's
                            // entries when they are different objects, then becomes current with
                            // this service's listeners.
                            switchCache(cacheName, true);

                            // Does this file name mirror the current, waiting requests? If so, clear them.
                            if (cacheName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            // Broadcast loaded
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                            loadingFileName = "";
                        } else if (cacheName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }

                    }
                }

            } else if ("com.lorvonix.martin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Only the cancelled load that is in progress is reported and released.
                String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheName != null && cacheName.equals(loadingFileName)) {
                    broadcastCancelled(cacheName);
                    loadingFileName = "";
                }

            } else if ("com.lorvonix.martin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                // For merge-and-delete the name is only flagged as not found, with no broadcast,
                // and `loadingFileName` stays as it is. A null name writes no flag.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, cacheName);
                } else {
                    // Only report the file being loaded
                    if (cacheName != null && cacheName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            } else if ("com.lorvonix.martin.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Only report the file being loaded, and not for merge and delete
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Only the load in progress is reported and released.
                    String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                    if (cacheName != null && cacheName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            }
        }
    }

    @Override
    public void onCreate() {

        // `localBroadcastManager` must be set before any receiver is registered or any state
        // change is broadcast.
        super.onCreate();

        // Broadcasting
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // User interface
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, without badge, lights or vibration, and its id matches the
        // builder's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelNameDownloads = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelNameDownloads, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Downloads go to a folder of the app's internal storage
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();

        // Ensure there is a usable internal, in-RAM audio cache
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY)
            this.currentCache = new AudioCacheMap(defaultCacheSize(), this.cacheDeleteListener);
        // The field initializer did not attach the state listener, so it is attached here on the
        // map in use.
        this.currentCache.stateListener = this.cacheStateListener;

        // File downloaded broadcasts
        if (this.downloaderReceiver == null) {
            // Each filter lists `CATEGORY_DEFAULT`, because an intent matches a filter only when
            // each of its categories is in that filter, and the broadcasts handled here may carry
            // that category.
            IntentFilter downloaderFilter = new IntentFilter("com.lorvonix.martin.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorvonix.martin.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorvonix.martin.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lorvonix.martin.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorvonix.martin.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }

        // File saved broadcasts
        if (this.saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.lorvonix.martin.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.lorvonix.martin.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.lorvonix.martin.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saveFilter);
                // Starts with no save in progress, so the first `startSave` is not blocked.
                this.savingFileName = "";
            }
        }

        // Loader
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lorvonix.martin.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorvonix.martin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorvonix.martin.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorvonix.martin.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Starts with no load in progress, so the first `loadFile` is not blocked.
                this.loadingFileName = "";
            }
        }

        // Updater
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lorvonix.martin.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorvonix.martin.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorvonix.martin.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first. Results that arrive afterwards, including the result
        // of the save started below, are not seen by this instance.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Save the audio cache
        saveIfChanged();

        // The listeners are detached so that the map, which may still be in the static registry,
        // no longer calls back into this service.
        if (this.currentCache != null) {
            this.currentCache.stateListener = null;
            this.currentCache.deleteListener = null;
        }
        // Once this is null, the getters return defaults and a running delete's callback skips the
        // state reset.
        this.currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the default behaviour runs, and no cache memory is freed here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or a null action is not accepted, since `getAction()` and `equals` are
        // called on them.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

            // Nothing to do

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            // Save the audio cache
            String cacheName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to the current cache name when there is one.
            // Otherwise `startSave` ignores the empty name.
            if (cacheName == null || cacheName.length() == 0) {
                if (this.cacheName != null && this.cacheName.length() > 0)
                    cacheName = this.cacheName;
            }
            // Check for and handle ONLY_IF_CHANGED
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave())
                requestSave(cacheName);

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            // Load the audio cache
            String cacheName = intent.getStringExtra(EXTRA_FILENAME);
            if (cacheName == null || cacheName.length() == 0) {
                if (this.cacheName != null && this.cacheName.length() > 0)
                    cacheName = this.cacheName;
            }

            // Attempt to load the data
            loadFile(cacheName);

        } else if (action.equals(ACTION_SET_ITEM)) {

            // Nothing to do

        } else if (action.equals(ACTION_DOWNLOAD)) {

            // Download the given URL
            download(
                intent.getStringExtra(EXTRA_FROM_URI),
                intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );

        } else if (action.equals(ACTION_DELETE)) {

            // Delete the given URL
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));

        }
        // `START_NOT_STICKY`: if the process is killed, the system does not restart the service to
        // replay the last command.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        // Only the default behaviour runs, so the service keeps running when the task is removed.
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call `onRebind` when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Have onRebind called when clients bind again
        return true;
    }

}
