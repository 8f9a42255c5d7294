/*
 * Marks one downloaded track as cached in a named index file, on a foreground worker thread. It
 * uses the map AudioCacheService has registered for that name, or else reads the file into a fresh
 * map, then sets the key's path and cached flag and writes the whole map back. Requests with any
 * action but SET_DOWNLOADED are dropped without a broadcast.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes cached at
 * PATH in AUDIO_CACHE_FILENAME, and that file is written. The results carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set by onDestroy; work that finishes after it reports CANCELLED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private void broadcast(String result, Intent request) {
        Intent intent = new Intent("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver read KEY, PATH and the filename from the
        // result.
        intent.putExtras(request.getExtras());
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        final String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.KEY");
        final String path = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.PATH");

        try {
            // The registered map is the newest; without one the file is the record.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                if (getFileStreamPath(filename).exists()) {
                    // A missing file starts from an empty map, so the first finished download
                    // creates the file.
                    AudioCacheLoader.read(this, filename, map);
                }
            }

            // On a registered map this may delete the key's former file and tell its listener; on
            // a fresh map removalListener is null, so that deletion goes unreported.
            map.setPath(key, path);
            map.setCached(key, true);
            AudioCacheSaver.write(this, filename, map);

            // As in the saver, the file is already written when CANCELLED is reported.
            broadcast(cancelled ? "CANCELLED" : "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
