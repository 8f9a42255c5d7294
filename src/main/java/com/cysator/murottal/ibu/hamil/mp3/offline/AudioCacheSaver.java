/*
 * Saves a registered cache map on a worker thread and reports SAVED, CANCELLED or ERROR by local
 * broadcast with the filename. The map is looked up in AudioCacheService by name when the request
 * is handled, so the file gets the map as it is then, not as it was when the request was sent.
 * onCreate puts the service in the foreground before any work, which a service started with
 * startForegroundService must do soon after starting.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that private file. Started with
 * startForegroundService, so it runs in the foreground on the "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy; work that finishes after it reports CANCELLED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground.
     */
    static void showForegroundNotification(Service service) {
        // AudioCacheUpdater calls this too, so both services post under the same notification id.
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(R.id.audio_download_notification, notification);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's old contents, and closing the stream flushes the
        // buffered bytes even when write throws.
        try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(stream);
        }
    }

    private void broadcast(String result, String filename) {
        Intent intent = new Intent("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        showForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        // No map registered under this name means nothing to save, which is reported as ERROR.
        if (map == null) {
            broadcast("ERROR", filename);
            return;
        }

        try {
            write(this, filename, map);
            // The file is written even when the service was destroyed meanwhile; CANCELLED only
            // tells the receiver about that.
            broadcast(cancelled ? "CANCELLED" : "SAVED", filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", filename);
        }
    }
}
