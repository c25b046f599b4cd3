package com.evretec.retro.ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback, on the main
 * thread, whether it was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete() also returns false when no file exists there.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread once the delete is done.
        callback.onResult(deleted);
    }
}
