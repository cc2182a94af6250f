/*
 * Base for sending tasks. It keeps the config and a volatile cancelled flag, so a cancel() from
 * another thread becomes visible to a running transfer().
 */
package com.obvivik.fastfiletransfer.foundation.transfer;

import com.obvivik.fastfiletransfer.foundation.FFTError;

public abstract class SendingTask {

    protected final SendingConfig config;
    protected volatile boolean cancelled;

    public SendingTask(SendingConfig config) {
        this.config = config;
    }

    protected abstract FFTError transfer();

    protected abstract void onFinished(FFTError error);

    protected abstract void onCancelled();

    public abstract void start();

    public abstract void cancel();
}
