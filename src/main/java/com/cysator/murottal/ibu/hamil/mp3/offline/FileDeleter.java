/*
 * Deletes one file on the AsyncTask executor and passes the File.delete result to its callback on
 * the main thread; only the first path given to execute is used.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports the result on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
