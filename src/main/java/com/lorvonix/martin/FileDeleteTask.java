package com.lorvonix.martin;

import android.os.AsyncTask;

import java.io.File;

/*******************************************************************************
 * Deletes files in the background and reports the result on the main thread.
 ******************************************************************************/
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    // The result is true only if every file was deleted
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths)
            result = new File(path).delete() && result;
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
