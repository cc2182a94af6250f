/*
 * Writes each sub-source of a ZipSendingDataSource to a socket as one archive entry, its header
 * first, then its bytes, copied through a 32 KiB buffer with progress reported after every read.
 * The archive stream is ZipArchiveOutputStream, or DataArchiveOutputStream in legacy format. It
 * sits on a 32 KiB buffered ChunkedOutputStream over the socket's output. start() runs transfer()
 * on the calling thread and then informs the listener through onFinished, unless cancel() has set
 * the shared flag.
 */
package com.obvivik.fastfiletransfer.foundation.transfer;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.archive.ArchiveEntry;
import com.obvivik.fastfiletransfer.foundation.archive.ArchiveOutputStream;
import com.obvivik.fastfiletransfer.foundation.archive.ChunkedOutputStream;
import com.obvivik.fastfiletransfer.foundation.archive.DataArchiveOutputStream;
import com.obvivik.fastfiletransfer.foundation.archive.ZipArchiveOutputStream;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.ZipSendingDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;

/**
 * Task to send one or multiple files as an archive over a socket
 */

public class ZipSendingTask extends SendingTask {

    /**
     * The sending data source that defines what data to send and how much of it is available
     */
    private ZipSendingDataSource source;
    
    /**
     * A ProgressInfo object that is used for collecting information about the progress of the
     * current transfer
     */
    private ProgressInfo progress = new ProgressInfo();


    public ZipSendingTask(SendingConfig config) {
        super(config);
    }

    @Override
    protected FFTError transfer() {
        // These casts sit outside the try, so a config whose source is not a ZipSendingDataSource,
        // or whose destination is not a Socket, throws ClassCastException out of start().
        source = (ZipSendingDataSource)config.source;
        Socket socket = (Socket)config.destination;
        InputStream stream = null;

        try {
            // onFinished then reports this to the listener as an error.
            if (!source.isReadable(config.context)) return new FFTError(FFTError.ErrorType.CannotReadData);
            ArchiveOutputStream output;
            if (config.legacyFormat) {
                output = new DataArchiveOutputStream(new BufferedOutputStream(
                        new ChunkedOutputStream(socket.getOutputStream()), 32 * 1024));
            } else {
                output = new ZipArchiveOutputStream(new BufferedOutputStream(
                        new ChunkedOutputStream(socket.getOutputStream()), 32 * 1024));
            }
            progress.startTime = Calendar.getInstance().getTimeInMillis();
            progress.totalBytes = source.getTotalSize(config.context);
            byte buffer[] = new byte[32 * 1024];
            long sent = 0;
            for (int i = 0; i < source.getSourceCount(); i++) {
                if (isCancelled()) break;
                SendingDataSource s = source.getSource(i);
                String name = s.getFileName(config.context);
                // One leading slash is removed, so "/a/b.txt" becomes entry "a/b.txt".
                if (name.startsWith("/")) name = name.substring(1);
                output.putEntry(new ArchiveEntry(name, s.getSize(config.context)));
                stream = new BufferedInputStream(s.openInputStream(config.context),32*1024);
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // A cancel is seen after each read and before the next sub-source. The archive
                    // is then still flushed and closed and NONE is returned.
                    if (isCancelled()) break;
                    output.write(buffer, 0, read);
                    sent += read;
                    // Example: 49152 of 98304 bytes sent gives 50.0 percent; the value is capped
                    // at 100.
                    float percentages = (float) sent / source.getTotalSize(config.context) * 100.0f;
                    if (percentages > 100) percentages = 100;
                    progress.percentage = percentages;
                    progress.transferredBytes = sent;
                    progress.timestamp = Calendar.getInstance().getTimeInMillis();
                    progress.elapsedTime = progress.timestamp - progress.startTime;
                    onProgress(progress);
                }
                stream.close();
            }
            // The archive stream is closed before the socket output is shut down. A
            // SocketException from the shutdown or close is only logged.
            output.flush();
            output.close();
            try {
                socket.shutdownOutput();
                socket.close();
            } catch (SocketException e) {
                Logger.logException(this, "Closing socket failed: ", e);
            }
            if (!isCancelled()) {
                Logger.logObject(this, "Written everything");
            } else {
                Logger.logObject(this, "Was cancelled");
            }
            return FFTError.NONE;
        } catch (Exception e) {
            Logger.logException(this, "Error sending file", e);
            try {
                if (stream != null) stream.close();
            } catch (Exception closeError) {
            }
            return new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
        }
    }
    
    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onFinished(FFTError error) {
        if (config.listener != null) {
            if (error.getType() == FFTError.ErrorType.None) {
                config.listener.onSuccess(config);
            } else {
                config.listener.onError(config, error);
            }
        }
    }

    /**
     * Reports progress to the listener attached to this task
     * @param p an object containing details about the progress
     */
    public void onProgress(ProgressInfo p) {
        if (config.listener != null) config.listener.onProgress(config, p);
    }

    @Override
    public void start() {
        // Blocks the calling thread for the whole transfer. The no-op onCancelled means a
        // cancelled task notifies no listener.
        FFTError error = transfer();
        if (isCancelled()) {
            onCancelled();
        } else {
            finish(error);
        }
    }

    public void finish(FFTError error) {
        onFinished(error);
    }

    @Override
    public synchronized void cancel() {
        // Only sets the flag; transfer() notices it at its next read or its next sub-source.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
