/*
 * Base for receiving tasks. It holds the config and a volatile cancelled flag that cancel() sets
 * while transfer() polls it on another thread. Subclasses supply the transfer, callbacks, start
 * and cancel.
 */
package com.obvivik.fastfiletransfer.foundation.transfer;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;

public abstract class ReceivingTask {

    protected final ReceivingConfig config;
    protected volatile boolean cancelled;

    public ReceivingTask(ReceivingConfig config) {
        this.config = config;
    }

    protected abstract FFTError transfer();

    protected abstract void onFinished(FFTError error);

    protected abstract void onProgress(ProgressInfo p);

    public abstract void start();

    public abstract void cancel();
}
