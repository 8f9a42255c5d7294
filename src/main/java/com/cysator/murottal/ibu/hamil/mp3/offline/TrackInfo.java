/*
 * Reads an audio file's artist, album and year tags with MediaMetadataRetriever on an AsyncTask
 * worker thread, then passes the result to a LoadCallback on the main thread. Any single tag is
 * null when the file lacks it.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The tags of an audio file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file at the given path off the main thread, then hands them to the
     * callback on the main thread: null when the file can't be read.
     */
    static final class Loader extends AsyncTask<String, Void, TrackInfo> {
        private final LoadCallback callback;

        Loader(LoadCallback callback) {
            this.callback = callback;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first path is read; any further paths are ignored.
                retriever.setDataSource(paths[0]);
                return new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    // The retriever is released on every path, and an error while releasing is
                    // swallowed so it can't replace the result or the null.
                    retriever.release();
                } catch (Exception e) {
                    // nothing more to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            callback.onLoaded(trackInfo);
        }
    }
}
