/*
 * Deletes each given path on a background thread and reports one combined result; one failure
 * makes the result false, but the remaining paths are still tried.
 */
package com.norvovex.kumpulanlaguultraman;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its listener on the main thread whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only if the file is still there, so a path that was already
            // gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
