/*
 * Measures whole seconds since construction and compares them to a fixed timeout; with a timeout
 * of 5, 5999 ms gives 5 and is not expired, while 6000 ms gives 6 and is.
 */
package com.obvivik.fastfiletransfer.foundation.files;

import java.util.Date;

public class ElapsedTimer {
    private Date startTime;
    private final int timeoutSeconds;

    public ElapsedTimer(int timeout) {
        timeoutSeconds = timeout;
        startTime = new Date();
    }

    public int elapsedSeconds() {
        Date now = new Date();
        long mSeconds = Math.abs(now.getTime() - startTime.getTime());
        return (int)(mSeconds / 1000);
    }

    public boolean hasExpired() {
        return elapsedSeconds() > timeoutSeconds;
    }
}
