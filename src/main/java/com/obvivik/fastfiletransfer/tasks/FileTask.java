/*
 * Base AsyncTask that relays its start, progress and Boolean result to an optional
 * ProgressListener on the UI thread. Without a listener every callback is skipped.
 */
package com.obvivik.fastfiletransfer.tasks;

import android.os.AsyncTask;

abstract public class FileTask extends AsyncTask {

    /**
     * Sentinel progress value meaning no measurable progress.
     */
    public static final Float INDETERMINATE = -1000f;

    protected ProgressListener listener;

    public abstract String getTitle ();
    public abstract String getMessage ();

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object object) {

        // Subclasses must return a Boolean from doInBackground, otherwise this cast fails.
        Boolean success = (Boolean) object;
        reportResult(success);
    }

    protected void reportResult (Boolean success) {
        if (listener != null) {
            listener.onFinished(success);
        }
    }

    @Override
    protected void onPreExecute() {

        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        reportProgress((Float[]) values);
    }

    protected void reportProgress (Float... progress) {

        // Only the first published value reaches the listener.
        if (listener != null) {
            listener.onProgress(progress[0]);
        }
    }
}
