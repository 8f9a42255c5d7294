/*
 * Told by AudioCacheMap.setStatus whenever an entry's status really changes.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
