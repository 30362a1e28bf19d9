package com.lorvonix.martin;

/*******************************************************************************
 * One entry of the audio cache: the file a URL is cached in and its state.
 ******************************************************************************/
public class CacheItem
{
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    // Absolute path of the cached file, "" when there is none
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    // True once the downloaded file has been taken into the cache
    public boolean merged;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
