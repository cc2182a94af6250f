/*
 * Base for background stream jobs: it runs through BackgroundTask with ProgressInfo as progress
 * and FFTError as the result. StreamConfig carries the data source, names, path, context, tag and
 * the listener that subclasses call for start, progress, finish and error. execute starts the task
 * with an empty argument array, and subclasses supply cancelTransfer. The cancelled and paused
 * flags are plain fields for subclasses to set and read.
 */
package com.obvivik.fastfiletransfer.foundation.http;

import android.content.Context;

import com.obvivik.fastfiletransfer.foundation.BackgroundTask;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSourceList;

public abstract class StreamTask extends BackgroundTask<Void, ProgressInfo, FFTError>
{
    /**
     * Public constant kept next to StreamConfig; nothing in this class reads it.
     */
    public static final String defaultFileName = "files.zip";

    public static interface StreamListener
    {
        public void onStart(StreamTask task, StreamConfig config);
        public void onProgress(StreamTask task, StreamConfig config, ProgressInfo progress);
        public void onFinished(StreamTask task, StreamConfig config, ProgressInfo progress);
        public void onError(StreamTask task, StreamConfig config, FFTError error);
    }

    public static class StreamConfig
    {
        public String path;
        public String name;
        public String fileName;
        public StreamListener listener;
        public Object tag;
        public SendingDataSourceList source;
        public Context context;
    }

    protected final StreamConfig config;
    protected boolean cancelled = false;
    public boolean paused = false;

    public StreamConfig getConfig()
    {
        return config;
    }

    public StreamTask(StreamConfig config)
    {
        this.config = config;
    }

    public abstract void cancelTransfer();

    public void execute()
    {
        this.executeTask(new Void[0]);
    }

    /**
     * Returns this class's own flag, which is separate from BackgroundTask's isTaskCancelled.
     */
    public boolean isCancelled()
    {
        return cancelled;
    }
}
