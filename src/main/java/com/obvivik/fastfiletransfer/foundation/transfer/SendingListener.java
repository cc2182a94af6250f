package com.obvivik.fastfiletransfer.foundation.transfer;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;

/**
 * A listener that can be attached to a sending task in order to be notified about success or
 * errors. Implement all methods asynchronously (in a new thread) if they should not block the
 * current thread.
 */

public interface SendingListener {

    /**
     * Is notified about transfer success
     */
    void onSuccess(SendingConfig config);

    /**
     * Is notified about transfer errors
     */
    void onError(SendingConfig config, FFTError error);

    /**
     * Is notified repeatedly about the progress of the current transfer task
     */
    void onProgress(SendingConfig config, ProgressInfo p);

}
