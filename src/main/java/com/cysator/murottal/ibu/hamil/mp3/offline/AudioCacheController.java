/*
 * Lets a bound client query and change the cache entries of tracks and start or remove their
 * downloads; the activity gets an implementation through the cache service's binder and checks
 * isCached before it asks getPath.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Keys are the tracks' URIs.
 */
public interface AudioCacheController {
    boolean preCacheDownload(String key);

    boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteFile(String key);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheStatus status);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getPath(String key);

    void setCached(String key, boolean cached);
}
