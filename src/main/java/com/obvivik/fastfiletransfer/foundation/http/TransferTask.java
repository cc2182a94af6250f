/*
 * TransferConfig holds the context, name, path, two lists of file names and DocumentFile objects,
 * a completedReceives counter, a listener and a caller-defined tag. The same final config object
 * is returned by getConfig and passed to every listener callback. execute starts the task with an
 * empty argument array.
 */
package com.obvivik.fastfiletransfer.foundation.http;

import android.content.Context;

import com.obvivik.fastfiletransfer.foundation.BackgroundTask;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;

import java.util.ArrayList;

/**
 * Base for background transfers. Subclasses implement cancelTransfer; progress is reported as
 * ProgressInfo and failure as FFTError.
 */
public abstract class TransferTask extends BackgroundTask<Void, ProgressInfo, FFTError>
{
    public static interface TransferListener
    {
        public void onStart(TransferTask task, TransferConfig config);
        public void onProgress(TransferTask task, TransferConfig config, ProgressInfo progress);
        public void onFinished(TransferTask task, TransferConfig config, ProgressInfo progress);
        public void onError(TransferTask task, TransferConfig config, FFTError error);
    }

    public static class TransferConfig
    {
        public Context context;
        public String name;
        public String path;
        /**
         * Both lists start empty, never null, so callers can add items without checking.
         */
        public ArrayList<String> fileNames = new ArrayList<>();
        public ArrayList<android.support.v4.provider.DocumentFile> files = new ArrayList<>();
        /**
         * Plain counter with no default beyond 0; nothing in this class updates it.
         */
        public int completedReceives;
        public TransferListener listener;
        public Object tag;
    }

    protected final TransferConfig config;

    public TransferConfig getConfig()
    {
        return config;
    }

    public TransferTask(TransferConfig config)
    {
        this.config = config;
    }

    public abstract void cancelTransfer();

    /**
     * Runs through BackgroundTask.executeTask; the task takes no input parameters.
     */
    public void execute()
    {
        this.executeTask(new Void[0]);
    }
}
