package com.obvirel.ustadzzainabukautsar.offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background, then tells its callback on the UI thread whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean done);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean done) {
        callback.onResult(done);
    }
}
