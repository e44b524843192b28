package com.Dordatra.dirchihaja;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread, then reports on the UI thread whether it went.
 */
@SuppressWarnings("deprecation")
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileCheckTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is missing or not deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the UI thread.
        callback.onComplete(success);
    }
}
