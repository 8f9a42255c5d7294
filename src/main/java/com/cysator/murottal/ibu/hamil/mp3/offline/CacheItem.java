/*
 * Fields are package-private and changed in place by AudioCacheMap; a new item is READY, not
 * cached, at zero progress, with an empty path.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

/**
 * One entry of an {@link AudioCacheMap}: where the track's file is and how far it got.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
