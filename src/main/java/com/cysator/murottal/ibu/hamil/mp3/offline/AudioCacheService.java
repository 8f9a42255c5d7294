/*
 * Keeps an in-memory map of audio items for one named cache file and coordinates the services that
 * download files and that save, load and update cache files, all through local broadcasts.
 * Requests arrive through onStartCommand actions or through the controller methods of a bound
 * client. downloadFile starts the downloader, bumps a counter and goes foreground; the
 * downloader's result broadcasts update item status, and when the counter drops to zero the map is
 * saved if changed and the notification is removed. Saves and loads are tracked by savingFilename,
 * loadingFilename and queuedFilename, so a load asked for during a save waits for the saver's
 * result. A static table maps cache filenames to maps, because the saver is handed only a
 * filename.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static, so entries outlive any one service instance. It is created lazily as a
     * ConcurrentHashMap, which rejects null keys and values; putCacheMap therefore drops empty
     * names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public static void putCacheMap(String filename, AudioCacheMap map) {
        // A null or empty name is ignored rather than stored, because the table cannot hold a null
        // key.
        if (filename == null || filename.length() <= 0) { return; }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, for an unknown name, and before the table has ever been
        // created.
        if (filename == null || filename.length() <= 0) { return null; }

        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    static boolean isMarkedNotFound(Context context, String filename) {
        // The caller must pass a non-null name; an empty name yields false without touching
        // preferences. The flag lives in the private preferences file "AudioCacheService" under
        // "notfound_" plus the filename.
        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (pref != null) {
                return pref.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    private static void markNotFound(Context context, String filename) {
        // Writes the same key that isMarkedNotFound reads. apply() commits in the background, so a
        // read made right after this call may still see the old value in another process. Nothing
        // in this class sets the flag back to false.
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys whose download this service is waiting on. It is filled by downloadFile and by
     * DOWNLOADING broadcasts for the current cache, and it is reset to null whenever it becomes
     * empty, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * The number of downloads counted since the last idle point. It rises only in downloadFile,
     * falls on each finished, cancelled or failed active download, and is clamped at zero;
     * reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save starts; it is copied into lastSaveTime only when that same save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the cache file whose save is running; empty or null means none. The saver receiver
     * ignores results for any other name, and loadCache queues while this is set.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * The cache file the current map belongs to. Downloads are tagged with it, and downloader
     * results are matched against it to decide whether they update the current map or go to the
     * updater.
     */
    String currentFilename = "";
    private String queuedFilename = "";
    private CacheStatusListener statusListener;

    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Passed to every map this service adopts. Each removal outcome from the map becomes either a
     * DELETED broadcast or an error broadcast that carries the key and the localized
     * delete-failure message.
     */
    private AudioCacheMap.EntryRemovalListener removalListener = (key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    private CacheStatusListener innerStatusListener = (key, status) -> {
        // Stamping the time on every status change is what makes hasChanges true, so any status
        // update, even one with no other effect, leads to a save at the next idle point.
        lastChangeTime = System.currentTimeMillis();

        broadcastStatusChange(key, status);
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Built when the instance is created, with removal reporting only; onCreate attaches the
     * status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(removalListener);

    private void saveIfChanged() {
        // startSaver ignores an empty name, so nothing is saved until a cache file has been chosen
        // through switchCache.
        if (hasChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * lastChangeTime is stamped by every status change and by loads. lastSaveTime takes the time
     * the save started, and only when the saver reports SAVED.
     */
    private boolean hasChanges() {
        // Example: a change at 1000 and a save started at 1200 that reports SAVED give
        // lastSaveTime 1200, so 1000 > 1200 is false. A further change at 1300 makes this true
        // again.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so every PROGRESS broadcast only overwrites the text and progress
        // on the same builder. The channel id "audio_cache" must match the channel created in
        // onCreate on Android O and later, or the notification is not shown there.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    final boolean isPendingDownload(String filename) {
        // False for a null key and whenever the set is null, which is how it stands when nothing
        // is pending.
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * All three outcomes apply only when the broadcast names the file in savingFilename, so
         * late results from an earlier or replaced save are ignored. Each outcome ends the save
         * and then starts any load that was queued while it ran.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save advances lastSaveTime. After a cancelled or failed
                    // save, hasChanges stays true, as it does for a change made while saving.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);

                    savingFilename = "";

                    // savingFilename must be cleared before this call: loadCache queues again
                    // instead of loading while a save is marked as running, so the queued load
                    // would otherwise never start.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the next idle point or
                // onDestroy tries the save again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED comes in two kinds. A merge-and-delete load brings in another cache file's map,
         * folds the current entries into it, adopts it under currentFilename and then removes the
         * source file. A plain load completes a switchCache for the current file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean merged = false;

                        // A merge of the current file into itself is skipped, since the source
                        // file is deleted afterwards and that would delete the current cache file.
                        if (!filename.equals(currentFilename)) {
                            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

                            if (cacheMap != null) {
                                // The loaded map arrives without this service's listeners; both
                                // are attached before adoption so that its status changes and
                                // removals reach this service.
                                cacheMap.removalListener = AudioCacheService.this.removalListener;
                                cacheMap.statusListener = AudioCacheService.this.innerStatusListener;

                                // The merge is skipped when the loaded map is already the current
                                // one or no current map exists; in both cases there is nothing to
                                // fold in.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = cacheMap;
                                // The adopted map is registered under the current name, so later
                                // switchCache and save calls for that name find this merged map
                                // rather than the old one.
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs through FileDeleter, and
                                // MergedCacheFileDeleteCallback receives its outcome.
                                File mergedFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String cachePath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleter(new MergedCacheFileDeleteCallback(AudioCacheService.this, cachePath)).execute(cachePath);
                                }
                                // The name is flagged as not found even before the asynchronous
                                // delete finishes; isMarkedNotFound reads this flag.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (AudioCacheService.cacheMaps != null) {
                                    // Only the source name's entry is removed; the same map object
                                    // stays registered under currentFilename.
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Stamping the time marks the merged map as unsaved, so the next idle
                            // point writes it to the current cache file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Plain load results for any name other than currentFilename are dropped
                        // without broadcasting.
                        if (filename.equals(currentFilename)) {
                            // switchCache fetches the map the loader registered under this name.
                            // If it differs from the placeholder created when the load began, the
                            // entries added to the placeholder in the meantime, such as downloads,
                            // are merged in before it replaces the placeholder.
                            switchCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                boolean mergeAndDelete = intent.getBooleanExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.MERGE_AND_DELETE", false);

                // Merge-and-delete loads report a missing file silently by setting the not-found
                // flag, and loadingFilename is left alone, as in the merge branch of LOADED.
                if (mergeAndDelete) {
                    String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");
                    // For a plain load the empty placeholder map from switchCache stays current,
                    // so the cache simply starts empty under that name after the error broadcast.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.MERGE_AND_DELETE", false);

                // Errors from merge-and-delete loads are ignored; only the tracked plain load is
                // ended and reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each downloader broadcast carries the cache filename that was current when its download
         * started. An event updates the current map when that file is still current or when the
         * key already exists in the current map; otherwise only the DOWNLOADED branch acts, by
         * handing off to the updater service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrentCacheFile = filename != null && filename.equals(currentFilename);

            if ("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH");

                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // This also records downloads not started through downloadFile, as long as
                        // they belong to the current file, so their completion is later treated as
                        // active.
                        addPendingDownload(key);

                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH");

                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay PendingIntent is forwarded through the downloader's extras
                        // and fired only after the item is marked cached. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) { /* unused */ }
                            }
                        }

                        // This must be read before the key is removed from the pending set below,
                        // because isPendingDownload would be false afterwards.
                        boolean active = isCurrentCacheFile || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (active) {
                            activeDownloads--;
                            // The clamp keeps the counter at zero when more completions are
                            // counted as active than downloadFile counted. Only the last active
                            // download saves and drops foreground; passing true also removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // downloads that belong to another cache file are recorded by the updater service
                    if (!isCurrentCacheFile) {
                        final String path = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH");

                        // This also runs when the key was found in the current map above, so the
                        // item can be marked in both places. All three values must be non-empty
                        // for the updater to be started.
                        if (filename != null && !filename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent(
                                    "com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            // All of the downloader's extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The filename, key and path are then added again
                            // under the names the updater reads.
                            serviceIntent.putExtras(intent.getExtras());

                            serviceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.KEY", key);
                            serviceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if ("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.contains(key)) {
                        long completed = intent.getLongExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH");

                        // Only the last path segment is shown, split on '/' or else '\\'. For
                        // example, "a/b/001.mp3" becomes "001.mp3", a name with no separator is
                        // kept whole, and a missing path shows as empty text.
                        if (path == null) {
                            path = "";
                        } else {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                path = path.substring(pos + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) completed, false)
                                .build();
                        // The id matches the one passed to startForeground in downloadFile, so
                        // this replaces the foreground notification instead of adding a second
                        // one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        // Unlike DOWNLOADED, the pending set and the counter are touched only for
                        // active downloads.
                        boolean active = isCurrentCacheFile || isPendingDownload(key);
                        if (active) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                               activeDownloads = 0;

                               saveIfChanged();
                               stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);

                        String error = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.ERROR_MESSAGE");
                        // A downloader message travels in the FILE extra with no key. Without a
                        // message, broadcastError sends an empty FILE instead.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILE", error);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean active = isCurrentCacheFile || isPendingDownload(key);

                        if (active) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Finishes downloads that were handed to the updater for a non-current cache file. A key
         * that is still pending is one whose DOWNLOADED event did not match the current map, so
         * its counter slot is released here. SAVED broadcasts DOWNLOADED either way, while
         * CANCELLED and ERROR only release the counter slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.PATH");

                    // Autoplay fires here for the updater path; on the current-map path it was
                    // already fired in the downloader receiver.
                    if (intent.getBooleanExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) { /* unused */ }
                        }
                    }

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean active = isPendingDownload(key);
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean active = isPendingDownload(key);
                    if (active) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // A null or empty name or a null map starts nothing. A second request for the name already
        // being saved is dropped; a request for another name replaces savingFilename, after which
        // the earlier save's result broadcast no longer matches and is ignored.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }

        Intent startServiceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The saver's intent carries only the filename, so the map must be registered under that
        // name before the saver starts.
        putCacheMap(filename, cacheMap);

        startServiceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME", filename);

        savingFilename = filename;
        // The start time is taken before the saver runs. Changes made during the save then stay
        // newer than lastSaveTime, and hasChanges remains true after SAVED.
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(AudioCacheService.this, startServiceIntent);
    }

    final void loadCache(String filename) {
        // A null or empty name does nothing, and a repeat of the load already running is dropped.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        // While a save runs, the load waits in queuedFilename; the saver's result starts it.
        if (savingFilename != null && savingFilename.length() > 0) {
            queuedFilename = filename;
            return;
        }

        Intent startServiceIntent = new Intent(this, AudioCacheLoader.class);
        startServiceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME", filename);

        // This is set before the loader starts, so that its CANCELLED, FILE_NOT_FOUND and ERROR
        // broadcasts can be matched to this request.
        loadingFilename = filename;

        startService(startServiceIntent);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    final void switchCache(String filename, boolean merge) {
        // With no map registered under the name, an empty placeholder becomes current at once and
        // a load is started; the LOADED result later merges the placeholder's entries into the
        // loaded map. With a registered map, it is adopted directly, merging the old current
        // entries only when merge is true. A null or empty name creates a placeholder that is
        // neither registered nor loaded.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(removalListener);
            this.cacheMap.statusListener = innerStatusListener;
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            cacheMap.removalListener = removalListener;
            cacheMap.statusListener = innerStatusListener;

            if (merge) {
                if (this.cacheMap != null && cacheMap != this.cacheMap) {
                    cacheMap.merge(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }

        // The name changes only after the map has been chosen. Load results arrive later, by
        // broadcast, so they compare against this new name.
        currentFilename = filename;
    }

    //region === BROADCASTER ===
    final void broadcastLoaded(String filename) {
        // Every AudioCache broadcast goes through LocalBroadcastManager, so it reaches only
        // receivers in this app process. Each carries CATEGORY_DEFAULT, like the filters this
        // service registers for itself.
        Intent intent = new Intent();
        intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners can see three shapes of this ERROR action: here FILE is empty, the downloader
        // path puts its message in FILE, and broadcastErrorMessage puts the key in FILE and the
        // text in ERROR_MESSAGE.
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI", key);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI", key);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI", key);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so a listener must convert it back by name, and the
        // status must not be null.
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.STATUS", status.name());
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI", key);
        intent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    //endregion

    //region === SERVICE BINDER ===
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound; this class does not override onRebind.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    //endregion

    //region === SERVICE COMMAND HANDLER ===
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond making sure the service has been created.
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        final String action = intent.getAction();

        if (action.equals("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");

            // A missing name falls back to currentFilename; if both are empty, startSaver ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save.
            if (!intent.getBooleanExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // LOAD_CACHE passes merge as false, so entries in the previous map are not carried
            // into the map for the new file.
            switchCache(filename, false);
        } else if (action.equals("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUTOPLAY_INTENT");
            downloadFile(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI");
            deleteFile(key);
        }

        return Service.START_NOT_STICKY;
    }
    //endregion

    //region === SERVICE LIFECYCLE ===
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkChecker receives the application context here, before downloadFile or deleteFile
        // consult NetworkChecker.isConnected.
        NetworkChecker.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration, which suits a progress
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // After this, the current map is never null or the shared EMPTY instance, so it can
        // receive this service's listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(removalListener);
        }

        cacheMap.statusListener = innerStatusListener;

        // Each receiver is registered once and unregistered in onDestroy. The saving and loading
        // names are reset alongside, so the receivers' name checks start out matching nothing.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);

            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);

            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cysator.murottal.ibu.hamil.mp3.offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing the saving name before saveIfChanged below means a save left running does
            // not block this final save.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save uses the still-current map and name. Afterwards the listeners are
        // detached, since the map stays in the static table after this instance is gone.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }

        // With the map null, the controller methods below fall back to no-ops and empty results.
        cacheMap = null;

        super.onDestroy();
    }
    //endregion

    //region === CONTROLLER ===
    final void saveCache(String filename) {
        // The current map is saved under the given name, which need not be currentFilename;
        // startSaver registers the map under that name.
        startSaver(filename, cacheMap);
    }

    @Override
    public final boolean preCacheDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    @Override
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the key is already pending, when it is cached and its file exists
        // (marked READY and ALREADY_IN_CACHE broadcast), or when a download starts. It returns
        // false with no map, with an empty key, or without a connection. A cached key whose file
        // has vanished falls through to a fresh download.
        if (isPendingDownload(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isCached(key)) {
                String toPath = cacheMap.getPath(key);
                File f = new File(toPath);
                if (f.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(key, toPath);

                    return true;
                }
            }

            boolean connected = NetworkChecker.isConnected();
            if (connected) {
                cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

                // Creates the cache directory before the downloader writes into it. mkdirs returns
                // false when the directory already exists, so its result is not checked.
                File f = new File(cacheMap.getDirectory());
                f.mkdirs();

                // A new path is recorded for each download before the downloader starts, so
                // getPath(key) matches the TO_PATH it is given.
                String tempPath = cacheMap.createPath(key);
                cacheMap.setPath(key, tempPath);

                Intent startServiceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                startServiceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.FROM_URI", key);
                startServiceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TO_PATH", cacheMap.getPath(key));
                startServiceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.ACCEPT_HEADER", "audio/*");
                startServiceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. If the current file changes
                // before it finishes, the receiver sends the result to the updater for the
                // original file.
                startServiceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startServiceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    startServiceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached check above is skipped.
                startServiceIntent.putExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                startServiceIntent.putStringArrayListExtra("com.cysator.murottal.ibu.hamil.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter and foreground notification are raised only for a started download.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(startServiceIntent);

                // LocalBroadcastManager delivers broadcasts later on the main thread, so the key
                // is in the pending set before any result for it is handled.
                addPendingDownload(key);

                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean deleteFile(String key) {
        // Deleting needs a connection and a cached key, otherwise it returns false. An empty
        // stored path returns true without any change. A path whose file is already gone just
        // clears the cached flag and status without delay.
        if (cacheMap != null && key != null && key.length() > 0
                && NetworkChecker.isConnected() && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);

            if (path != null && path.length() > 0) {

                File f = new File(path);
                if (f.exists()) {
                    // Deletion is asynchronous. true is returned before it completes, and the
                    // cached flag is cleared only on success, in this map even if the service has
                    // been destroyed by then.
                    final AudioCacheMap map = cacheMap;
                    new FileDeleter(deleted -> {
                        if (deleted) {
                            map.setCached(key, false);
                            map.setStatus(key, CacheItem.CacheStatus.READY);

                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }

                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            }
            return true;
        }

        return false;
    }

    @Override
    public final void setProgress(String key, int progress) {
        // The setters below do nothing once onDestroy has nulled the map.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // Without a map, the getters return CacheItem.empty(), false or an empty path instead of
        // null.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    @Override
    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    @Override
    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public final void setCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }
    //endregion
}
