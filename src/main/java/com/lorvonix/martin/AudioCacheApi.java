package com.lorvonix.martin;

/*******************************************************************************
 * The audio cache as seen by its clients.
 ******************************************************************************/
public interface AudioCacheApi
{
    // Told of every change of an item's cache state
    interface StateListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
