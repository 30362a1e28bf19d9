/*
 * Writes a cache map already registered with AudioCacheService to the internal-storage file of the
 * same name, on the IntentService worker thread. It then reports SAVED, CANCELLED or ERROR as a
 * local broadcast that carries the file name. While it works it runs in the foreground with a bare
 * notification. The static startForeground helper is shared with AudioCacheUpdater.
 */
package com.lorvonix.martin;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*******************************************************************************
 * Saves a named audio cache map, registered with AudioCacheService, to
 * internal storage.
 ******************************************************************************/
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED = "com.lorvonix.martin.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.lorvonix.martin.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lorvonix.martin.AudioCacheSaver.broadcast.ERROR";

    /**
     * Differs from AudioCacheUpdater's 3, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so it must go to the foreground from API 26
    static void startForeground(Service service, int notificationId) {
        // Below API 26 the service stays in the background and no notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this, NOTIFICATION_ID);

        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // When no map is registered under the name, the save is reported as cancelled.
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);

        String result;
        if (cacheMap == null) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                // save opens the file with MODE_PRIVATE, replacing any earlier file of that name.
                cacheMap.save(this, fileName);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }

        Intent response = new Intent(result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);

        // Reached after the broadcast on every path; true also removes the notification.
        stopForeground(true);
    }
}
