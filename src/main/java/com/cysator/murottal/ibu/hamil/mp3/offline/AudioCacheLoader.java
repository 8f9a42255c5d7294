/*
 * Loads a cache index file in the background and announces the outcome by local broadcast. The
 * loader first checks that the file exists and that the service has not marked it not found, then
 * reads it into a fresh map, and only a read that finished without cancellation is handed to
 * AudioCacheService. The action ends in FILE_NOT_FOUND, ERROR, CANCELLED or LOADED, and always
 * carries the filename and the MERGE_AND_DELETE flag so the receiver can match it to its request.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new map and registers it with
 * {@link AudioCacheService#putCacheMap}. The request's MERGE_AND_DELETE goes back with the result.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy; a load that finishes after it reports CANCELLED and registers nothing.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Shared with AudioCacheUpdater; it reads into the given map, so entries already there stay
     * unless the file holds the same key.
     */
    static void read(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(stream);
        }
    }

    private void broadcast(String result, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME", filename);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker thread may still be reading when the service is destroyed; this flag is how
        // it finds out.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.MERGE_AND_DELETE", false);

        if (!getFileStreamPath(filename).exists() || AudioCacheService.isMarkedNotFound(this, filename)) {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }

        // Built without a removal listener; read sets paths directly, so loading never deletes an
        // old file.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            read(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }

        if (cancelled) {
            broadcast("CANCELLED", filename, mergeAndDelete);
            return;
        }

        AudioCacheService.putCacheMap(filename, map);
        broadcast("LOADED", filename, mergeAndDelete);
    }
}
