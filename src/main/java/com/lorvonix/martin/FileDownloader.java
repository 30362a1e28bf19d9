/*
 * Runs download requests one at a time on the IntentService worker, streaming an HTTP response
 * into a target file and reporting DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts. Cancel requests skip the queue in onStartCommand and record a time per URL in a
 * static map. The worker compares each request's timestamp with that time before connecting and
 * again after every chunk it reads. Every broadcast copies the request's URI, path, cache file
 * name and autoplay extras, so a receiver can tell which request it belongs to.
 */
package com.lorvonix.martin;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*******************************************************************************
 * Downloads a file over HTTP, one request at a time, and broadcasts its
 * progress. A CANCEL request takes effect at once.
 ******************************************************************************/
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.lorvonix.martin.FileDownloader.action.CANCEL";

    public static final String EXTRA_ACCEPT_HEADER = "com.lorvonix.martin.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorvonix.martin.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.lorvonix.martin.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lorvonix.martin.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.lorvonix.martin.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.lorvonix.martin.extra.TOTAL_BYTES";

    public static final String BROADCAST_DOWNLOADING = "com.lorvonix.martin.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.lorvonix.martin.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.lorvonix.martin.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.lorvonix.martin.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lorvonix.martin.FileDownloader.broadcast.ERROR";

    // Least time between two progress broadcasts, in milliseconds
    private static final long PROGRESS_INTERVAL = 500;

    // URL -> time of its last cancel request; downloads requested until then are cancelled
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancel requests are handled here as soon as they arrive; any other intent goes to the base
     * class, which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are not queued behind the downloads they cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel with no timestamp uses the current time, so it cancels every download of
            // that URL requested up to now.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Returns true if the URL was cancelled after it was requested
    private static boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A request is cancelled when it was made at or before the last cancel of its URL.
        // Requested at 1000 and cancelled at 1500 gives 1000 <= 1500, so it is cancelled; a new
        // request made at 2000 runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }

        File file = new File(toPath);
        // An existing target counts as done unless overwrite was asked for, and then no connection
        // is made.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            // Already there
            broadcast(intent, BROADCAST_DOWNLOADED);
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Any status other than 200 ends the request with an ERROR broadcast that carries the
            // code and the message.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptableTypes != null) {
                for (String type : unacceptableTypes) {
                    // Only the content type is lower-cased, so listed types match only as
                    // lower-case prefixes; "text/" rejects "Text/HTML" because "text/html" starts
                    // with it.
                    if (contentType.toLowerCase(Locale.ROOT).startsWith(type)) {
                        broadcastError(intent, "Unacceptable content type: " + contentType);
                        return;
                    }
                }
            }

            // DOWNLOADING goes out only after the status and the type have passed, just before any
            // bytes are written.
            broadcast(intent, BROADCAST_DOWNLOADING);

            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on unchanged as the total.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast.
            long lastProgressTime = 0;
            boolean cancelled = false;
            file.getParentFile().mkdirs();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the copy within one 8192-byte
                    // chunk; the chunk just read is not written.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Throttles progress to one broadcast per 500 ms: chunks arriving 0, 200 and
                    // 600 ms after the first report send at 0 and 600 only.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        Intent progress = response(intent, BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws, and the exception
                // still reaches the catch below.
                output.close();
                input.close();
            }

            if (cancelled) {
                // The partial file is removed before CANCELLED goes out.
                file.delete();
                broadcast(intent, BROADCAST_CANCELLED);
            } else {
                broadcast(intent, BROADCAST_DOWNLOADED);
            }
        } catch (IOException e) {
            // Any I/O failure, from the connection or from the streams, removes the target path
            // and reports the exception text as ERROR.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // A broadcast carrying the request's identifying extras
    private Intent response(Intent request, String action) {
        // Autoplay defaults to false, and the autoplay PendingIntent to null, when the request
        // lacks them.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                (PendingIntent) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(response(request, action));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = response(request, BROADCAST_ERROR);
        // The message travels under the cache service's error-message extra.
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
