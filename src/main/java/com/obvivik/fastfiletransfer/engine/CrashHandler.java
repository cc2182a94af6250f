/*
 * Uncaught-exception handler that logs the throwable with its thread, then hands it to the handler
 * it replaced, so the platform's normal crash handling still runs.
 */
package com.obvivik.fastfiletransfer.engine;

import com.obvivik.fastfiletransfer.foundation.files.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler (Thread.UncaughtExceptionHandler previousHandler) {
        defaultHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        Logger.logException(this, "An exception occurred on thread " + thread.toString(), throwable);

        // Called unconditionally, so the constructor needs a non-null previous handler.
        defaultHandler.uncaughtException(thread, throwable);
    }
}
