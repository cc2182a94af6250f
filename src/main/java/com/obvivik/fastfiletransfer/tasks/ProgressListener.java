/*
 * Callbacks a FileTask makes for start, progress and finish.
 */
package com.obvivik.fastfiletransfer.tasks;

public interface ProgressListener {
    void onProgress(float progress);
    void onFinished(boolean success);
    void onStart();
}
