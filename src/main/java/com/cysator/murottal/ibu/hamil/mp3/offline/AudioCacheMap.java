/*
 * Holds the cache state of each track and persists its lasting part. Setters create entries on
 * first use through getOrCreate, while getItem returns a throwaway empty CacheItem for an unknown
 * key, so lookups never add entries. Only key, path and cached flag go to the file; status and
 * progress live in memory, and status changes are reported to statusListener. Changing an entry's
 * path deletes the file it pointed to before.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache index: one {@link CacheItem} per track, keyed by the track's URI. The service
 * changes it on the main thread while the saver and updater write it on their worker threads.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface EntryRemovalListener {
        void onEntryRemoved(String key, String path, boolean deleted);
    }

    EntryRemovalListener removalListener;
    CacheStatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Static, so paths stay unique across every map in the process, even for two calls in the same
     * millisecond.
     */
    private static final AtomicInteger pathCount = new AtomicInteger();

    AudioCacheMap(EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    boolean isCached(String key) {
        // A null or unknown key reads as not cached, with an empty path.
        return getItem(key).cached;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * A different file that the entry had is deleted, and the result goes to removalListener.
     */
    void setPath(String key, String path) {
        CacheItem item = getOrCreate(key);
        final String oldPath = item.path;
        item.path = path;

        // A file is removed only when the entry had a path, the path changes and the old file
        // still exists; moving from "" to a first path deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            // The delete runs on the AsyncTask pool, and the listener hears on the main thread
            // whether File.delete succeeded.
            new FileDeleter(deleted -> {
                if (removalListener != null) {
                    removalListener.onEntryRemoved(key, oldPath, deleted);
                }
            }).execute(oldPath);
        }
    }

    /**
     * A new path in the cache directory on each call, named after the key's file.
     */
    String createPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        // Example: at millisecond 1000, which is "rs" in base 36, with counter 5 the prefix is
        // "rs5", giving "<directory>/rs5_song.mp3" for a key ending in song.mp3.
        String prefix = Long.toString(System.currentTimeMillis(), 36) + pathCount.incrementAndGet();
        return new File(getDirectory(), prefix + "_" + name).getPath();
    }

    /**
     * The app's folder under the public Music directory.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = getOrCreate(key);
        // Only real changes are reported; setting the same status twice reports it once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    void setCached(String key, boolean cached) {
        getOrCreate(key).cached = cached;
    }

    void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Copies the other map's entries in; where both have a key, the other's entry wins.
     */
    void merge(AudioCacheMap other) {
        // Only references are copied, so both maps then share the same CacheItem objects.
        items.putAll(other.items);
    }

    /**
     * Writes the entry count, then key, path and cached flag of each entry.
     */
    void write(DataOutputStream stream) throws IOException {
        // Copying first makes the written count match the entries that follow, even while other
        // threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        stream.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            stream.writeUTF(entry.getKey());
            stream.writeUTF(entry.getValue().path);
            stream.writeBoolean(entry.getValue().cached);
        }
    }

    /**
     * Reads what {@link #write} wrote into this map.
     */
    void read(DataInputStream stream) throws IOException {
        int count = stream.readInt();
        for (int i = 0; i < count; i++) {
            // A key repeated in the file keeps its last path and flag; status and progress of an
            // existing entry stay as they were.
            CacheItem item = getOrCreate(stream.readUTF());
            item.path = stream.readUTF();
            item.cached = stream.readBoolean();
        }
    }
}
