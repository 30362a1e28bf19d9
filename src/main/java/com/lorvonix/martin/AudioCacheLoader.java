/*
 * Runs on the IntentService worker thread: it takes a cache file name from the intent, loads the
 * map saved under that name and registers it with AudioCacheService under the same name. The
 * outcome is sent as a local broadcast whose action is one of the four BROADCAST constants. The
 * file name and merge flag ride back on that broadcast, so the receiver can match it to its
 * request.
 */
package com.lorvonix.martin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/*******************************************************************************
 * Loads a named audio cache map from internal storage and registers it with
 * AudioCacheService.
 ******************************************************************************/
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED = "com.lorvonix.martin.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.lorvonix.martin.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.lorvonix.martin.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lorvonix.martin.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only echoed in the response; loading neither merges nor deletes anything.
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

        String result;
        // A null or empty name is reported as cancelled without touching storage.
        if (fileName == null || fileName.length() == 0) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
                result = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (Exception e) {
                // Unreadable or malformed file
                result = BROADCAST_ERROR;
            }
        }

        // The result string is the broadcast action, so receivers filter on it directly.
        Intent response = new Intent(result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        response.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
