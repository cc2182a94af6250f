/*
 * Base for server tasks that hold one ServerParams, run on the thread pool where available, and
 * report through Listener.
 */
package com.obvivik.fastfiletransfer.foundation.server;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.obvivik.fastfiletransfer.foundation.BackgroundTask;
import com.obvivik.fastfiletransfer.foundation.FFTError;

public abstract class ServerTask extends BackgroundTask<ServerParams, Object, Void> {

    protected final ServerParams params;

    public ServerTask(ServerParams params) {
        this.params = params;
    }

    @SuppressLint("NewApi")
    public void execute() {
        // From Honeycomb on, the thread pool lets the server run alongside other tasks instead of
        // queueing behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            executeSerially(params);
        }
    }

    public void cancelTask() {
        // Passing false does not interrupt the worker, so subclasses must poll isCancelled.
        cancel(false);
    }

    public interface Listener {
        void onData(Object data);

        void onError(FFTError error);

        void onStarted(ServerParams config);
    }
}
