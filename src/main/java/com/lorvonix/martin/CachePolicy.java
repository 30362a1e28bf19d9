package com.lorvonix.martin;

/*******************************************************************************
 * The caching options, as plain settings.
 ******************************************************************************/
public class CachePolicy
{
    public static boolean downloadAllowed = true;
    public static boolean autoDownload = false;

    // Returns true if files may be downloaded into the cache
    public static boolean canDownload() {
        return downloadAllowed;
    }

    // Returns true if queued items are downloaded without being asked
    public static boolean isAutoDownload() {
        return autoDownload;
    }
}
