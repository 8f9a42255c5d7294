/*
 * Models a playlist and the two ways one comes into being. PlaylistLoader reads the binary
 * playlist file, a version int, a timestamp, six header strings and a counted list of four-string
 * tracks, and writes the same layout; PlaylistExpander fills a new playlist from parallel arrays
 * and sets the header fields at build time. Both helpers carry a volatile state that another
 * thread can set to CANCELLED, which stops their track loops and keeps their state from becoming
 * DONE.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its artwork. A playlist is read from and written to a private file
 * by a {@link PlaylistLoader}, or built from resources by a {@link PlaylistExpander}.
 */
public class Playlist {
    /**
     * Written first in a playlist file; a file that starts otherwise is not read.
     */
    private static final int FILE_VERSION = 1;

    final String id;
    final String name;
    String source;
    String category;
    String description;
    String artwork;
    /**
     * The reference is final but the list is not; loaders and expanders add to it in place.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the loader has read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // A shallow copy: the header and the same AudioItem objects in a new list, so adding
        // tracks to one playlist does not change the other.
        this(loader.playlist.id, loader.playlist.name);
        this.source = loader.playlist.source;
        this.category = loader.playlist.category;
        this.description = loader.playlist.description;
        this.artwork = loader.playlist.artwork;
        this.tracks.addAll(loader.playlist.tracks);
    }

    /**
     * Reads a playlist from a private file, or writes one to a stream.
     */
    static class PlaylistLoader {
        enum LoadState { NEW, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        volatile LoadState state = LoadState.NEW;
        /**
         * When the file that was read had been written.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when the file is not a whole playlist file
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;

            try (DataInputStream stream = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // A file of another version fails as IOException, and the state becomes FAILED.
                if (stream.readInt() != FILE_VERSION) {
                    throw new IOException("Not a playlist file: " + filename);
                }
                timestamp = stream.readLong();

                playlist = new Playlist(stream.readUTF(), stream.readUTF());
                playlist.source = stream.readUTF();
                playlist.category = stream.readUTF();
                playlist.description = stream.readUTF();
                playlist.artwork = stream.readUTF();

                int count = stream.readInt();
                // A cancel stops the loop between tracks and keeps the tracks read so far; the
                // state stays CANCELLED and no exception is thrown.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    playlist.tracks.add(new AudioItem(stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readUTF()));
                }

                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } catch (IOException e) {
                // A failure after a cancel still reads as CANCELLED; otherwise any IOException,
                // including FileNotFoundException from opening, sets FAILED, and the exception is
                // rethrown either way.
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        void write(DataOutputStream stream) throws IOException {
            // The stamp is taken on each write and kept, so afterwards timestamp equals what load
            // would read back.
            timestamp = System.currentTimeMillis();

            stream.writeInt(FILE_VERSION);
            stream.writeLong(timestamp);
            writeString(stream, playlist.id);
            writeString(stream, playlist.name);
            writeString(stream, playlist.source);
            writeString(stream, playlist.category);
            writeString(stream, playlist.description);
            writeString(stream, playlist.artwork);

            stream.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                writeString(stream, item.file);
                writeString(stream, item.title);
                writeString(stream, item.description);
                writeString(stream, item.trackType);
            }
        }

        /**
         * A missing value is written as an empty string.
         */
        private static void writeString(DataOutputStream stream, String value) throws IOException {
            // A null field therefore comes back from load as "", not null.
            stream.writeUTF(value == null ? "" : value);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from arrays of track details, such as a playlist's string-array
     * resources.
     */
    static class PlaylistExpander {
        enum ExpandState { NEW, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.NEW;
        String source;
        String category;
        String description;
        String artwork;
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            this.playlist = new Playlist(id, name);
        }

        /**
         * Adds one track per file, in order, with the title, description and track type at the
         * same index.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves NEW to RUNNING; later calls append more tracks and leave a
            // CANCELLED state as it is.
            if (state == ExpandState.NEW) {
                state = ExpandState.RUNNING;
            }
            // Each array needs at least files.length entries, or an ArrayIndexOutOfBoundsException
            // is thrown; extra entries are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * @return the playlist, or null once cancelled
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Header fields are copied at build time, so they may be set before or after
            // addTracks; a repeated build returns the same object.
            playlist.source = source;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            state = ExpandState.DONE;
            return playlist;
        }

        void cancel() {
            // A cancel counts even after DONE: a later build returns null.
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
