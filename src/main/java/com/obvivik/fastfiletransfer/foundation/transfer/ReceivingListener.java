/*
 * Callbacks for a receiving task: repeated progress reports, then success or an FFTError, each
 * passed with the task's config.
 */
package com.obvivik.fastfiletransfer.foundation.transfer;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;

public interface ReceivingListener {

    void onSuccess(ReceivingConfig config);

    void onError(ReceivingConfig config, FFTError error);

    void onProgress(ReceivingConfig config, ProgressInfo p);

}
