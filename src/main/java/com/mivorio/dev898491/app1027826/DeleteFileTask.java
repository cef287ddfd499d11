/*
 * Deletes each given path on a background thread. It then tells the optional callback whether
 * every file that existed was removed.
 */
package com.mivorio.dev898491.app1027826;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports on it. */
@SuppressWarnings("deprecation")
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // An empty path list reports true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as success. One failed delete makes the result false, but the
            // remaining paths are still tried.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
