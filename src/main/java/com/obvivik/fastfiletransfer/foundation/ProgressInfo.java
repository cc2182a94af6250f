/*
 * Plain mutable holder with public fields and no logic: producers fill it in and listeners read
 * the fields directly.
 */
package com.obvivik.fastfiletransfer.foundation;

/**
 * Progress of one transfer, or the average of all running transfers as FFTService reports it.
 * A percentage of 110 marks the end of a transfer session.
 */
public class ProgressInfo {
    public float percentage;
    public long elapsedTime;
    public long startTime;
    public long timestamp;
    public long transferredBytes;
    public long totalBytes;
    public int fileCount;
    public long speed;
    public long remainingTime;
    // 1 for sending, 2 for receiving
    public int direction;
    public String currentFileName;
}
