/*
 * Deletes each given path on a background thread and reports one combined result to the callback
 * on the main thread.
 */
package com.mivorio.dev712252.app778962;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean cleared);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths at all gives true.
        boolean cleared = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every later path after a failure, and any false
            // delete makes the whole result false.
            cleared &= new File(path).delete();
        }
        return cleared;
    }

    @Override
    protected void onPostExecute(Boolean cleared) {
        // A null callback drops the result.
        if (callback != null) {
            callback.onDeleteResult(cleared);
        }
    }
}
