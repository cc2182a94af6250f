/*
 * Runs a subclass's doInBackground on a shared executor and posts its result to onPostExecute on
 * the main looper; onPreExecute runs first, on the calling thread. Each hook pair
 * (doInBackground/runInBackground, onPreExecute/onStarted, onPostExecute/onFinished) delegates
 * from the first name to the second, so a subclass can override either one. publishProgress posts
 * each batch of values to onProgressUpdate on the main thread. cancel sets a flag that the work
 * reads through isCancelled, and it forwards to the stored Future.
 */
package com.obvivik.fastfiletransfer.foundation;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * AsyncTask-like base of the app's background work. Tasks run in parallel on their own threads;
 * progress and the result are handed to the main thread. Cancelling only marks the task (and
 * may interrupt it): the result still arrives later through onPostExecute, never synchronously.
 */
public abstract class BackgroundTask<P, G, R> {

    /**
     * Shared by all tasks; a cached pool starts a new thread whenever none is idle, so parallel
     * tasks never queue behind each other.
     */
    private static final ExecutorService PARALLEL = Executors.newCachedThreadPool();
    /**
     * executeSerially tasks run one after another on this single thread, in the order they were
     * submitted.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean taskCancelled = false;
    private Future<?> future;

    protected R doInBackground(P... params) {
        return runInBackground(params);
    }

    protected R runInBackground(P... params) {
        return null;
    }

    protected void onPreExecute() {
        onStarted();
    }

    protected void onStarted() {
    }

    protected void onPostExecute(R result) {
        onFinished(result);
    }

    protected void onFinished(R result) {
    }

    protected void onProgressUpdate(Object... values) {
    }

    /**
     * Each call posts its own Runnable to the main looper, so batches arrive in publishing order
     * even when they come from the worker thread.
     */
    protected void publishProgress(final G... values) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate((Object[]) values);
            }
        });
    }

    public void execute(P... params) {
        executeOnExecutor(PARALLEL, params);
    }

    public BackgroundTask<P, G, R> executeTask(P... params) {
        executeOnExecutor(PARALLEL, params);
        return this;
    }

    public void executeSerially(P... params) {
        executeOnExecutor(SERIAL, params);
    }

    public void executeOnExecutor(Executor executor, final P... params) {
        // Runs on whichever thread calls execute, before the work is queued.
        onPreExecute();
        FutureTask<Void> task = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                // An exception thrown here is kept by the FutureTask, so no onPostExecute is
                // posted for that run.
                final R result = doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }, null);
        future = task;
        executor.execute(task);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        taskCancelled = true;
        // Returns false when the task was never executed, but the flag is set either way. A task
        // that is already running still reaches onPostExecute, so doInBackground has to poll
        // isCancelled to stop early.
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    public boolean cancelTask(boolean mayInterruptIfRunning) {
        return cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return taskCancelled;
    }

    public boolean isTaskCancelled() {
        return taskCancelled;
    }
}
