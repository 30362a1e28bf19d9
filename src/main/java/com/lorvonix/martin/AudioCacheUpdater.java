/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread. It finds the named cache
 * map, records the key's file path, marks the entry merged and downloaded, saves the map back to
 * the same file and reports the result as a local broadcast. A map registered with
 * AudioCacheService is updated in place. Otherwise the map is loaded from its file, or started
 * empty when there is no file. Like AudioCacheSaver, the service holds the foreground while it
 * works.
 */
package com.lorvonix.martin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*******************************************************************************
 * Marks a download as done in a named audio cache other than the current one,
 * and saves that cache.
 ******************************************************************************/
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED = "com.lorvonix.martin.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorvonix.martin.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.lorvonix.martin.extra.KEY";
    public static final String EXTRA_PATH = "com.lorvonix.martin.extra.PATH";

    public static final String BROADCAST_SAVED = "com.lorvonix.martin.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.lorvonix.martin.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lorvonix.martin.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);

        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);

            String result;
            // The cache name and the key are both required; a missing one cancels without loading
            // anything.
            if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0) {
                result = BROADCAST_CANCELLED;
            } else {
                try {
                    AudioCacheMap cacheMap = loadCache(fileName);
                    // Merged plus DOWNLOADED make isCached true once the path is non-empty;
                    // setState runs last, so state listeners see the path and flag already set.
                    cacheMap.setFilePath(key, path);
                    cacheMap.setMerged(key, true);
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                    // Saved even when the map came from the registry, so the file matches the live
                    // map.
                    cacheMap.save(this, fileName);
                    result = BROADCAST_SAVED;
                } catch (Exception e) {
                    result = BROADCAST_ERROR;
                }
            }

            Intent response = new Intent(result);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            // Every request extra is echoed, so the receiver gets back the cache name, key and
            // path.
            response.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(response);
        }

        // Reached for any action, so the foreground started above is dropped even when the action
        // is not recognised.
        stopForeground(true);
    }

    // The named cache from the registry, else from its file, else a new one
    private AudioCacheMap loadCache(String fileName) throws IOException {
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        if (cacheMap != null)
            return cacheMap;
        try {
            return AudioCacheMap.load(this, fileName);
        } catch (FileNotFoundException e) {
            // With no saved file, a new map of the default size is used, and the save that follows
            // creates the file.
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
    }
}
