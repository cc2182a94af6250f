/*
 * Streams one SendingDataSource over an accepted socket in 32 KB chunks, reporting progress per
 * chunk, then half-closes and closes the socket. start runs transfer on the calling thread and,
 * unless cancelled, passes its FFTError to finish, which reports success or error to the listener.
 * A cancelled transfer produces no callback, because onCancelled is empty.
 */
package com.obvivik.fastfiletransfer.foundation.transfer;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.FFTError.ErrorType;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.Calendar;

public class HttpSendingTask extends SendingTask {

    /**
     * 16 * 1024 * 2 = 32768 bytes per read and write.
     */
    final int bufferSize = 16 * 1024 * 2;
    /**
     * One instance is changed in place and handed to the listener for every chunk.
     */
    private ProgressInfo progressInfo = new ProgressInfo();

    public HttpSendingTask(SendingConfig config) {
        super(config);
    }

    @Override
    protected FFTError transfer() {
        SendingDataSource source = config.source;
        Socket socket = (Socket) config.destination;
        FFTError error = FFTError.NONE;
        BufferedInputStream bufferedInputStream = null;

        try {
            float progress;
            int noOfBytes;
            long totalDataWritten = 0;

            // An unreadable source sends nothing; unless it is empty, that is CannotReadData.
            if (source.isReadable(config.context)) {
                long totalBytes = source.getSize(config.context);
                this.progressInfo.startTime =  Calendar.getInstance().getTimeInMillis();
                this.progressInfo.totalBytes = totalBytes;
                bufferedInputStream = new BufferedInputStream(source.openInputStream(config.context));

                BufferedOutputStream bufferedOutputStream =  new BufferedOutputStream(socket.getOutputStream());

                byte[] buffer = new byte[bufferSize];
                // The read happens before the cancel check, so on cancel the last chunk read is
                // dropped without being written. The stream is still flushed and the socket closed
                // as usual.
                while (((noOfBytes = bufferedInputStream.read(buffer)) != -1) && !isCancelled()) {

                    bufferedOutputStream.write(buffer, 0, noOfBytes);
                    totalDataWritten += noOfBytes;
                    progress = (float) totalDataWritten / totalBytes * 100;
                    // Capped at 100 for when more bytes arrive than getSize reported; for example,
                    // 150 bytes against a reported 100 would otherwise show 150.
                    if (progress > 100) progress = 100;

                    progressInfo.percentage = progress;
                    progressInfo.transferredBytes = totalDataWritten;
                    progressInfo.timestamp = Calendar.getInstance().getTimeInMillis();
                    progressInfo.elapsedTime = progressInfo.timestamp - progressInfo.startTime;
                    onProgress(progressInfo);
                }
                bufferedOutputStream.flush();
                // shutdownOutput signals end-of-stream to the peer before the socket is closed.
                socket.shutdownOutput();
                socket.close();
                bufferedInputStream.close();

                if (!isCancelled())
                    Logger.logDebug(this, "Written everything");
                else Logger.logDebug(this, "Was cancelled");
            } else if (source.getSize(config.context) != 0) {
                error = new FFTError(ErrorType.CannotReadData);
            }

        } catch (Exception e) {
            // Any exception, including one from the data source, is reported as
            // Transfer_ConnectionLost.
            Logger.logObject(this, "Error sending file");

            if(e != null && e.toString() != null)
                Logger.logObject(this,e.toString());

            error = new FFTError(ErrorType.Transfer_ConnectionLost);
            try {
                if (bufferedInputStream != null) bufferedInputStream.close();
            } catch (Exception closeError) {
            }
        }

        // FFTError.NONE unless one of the branches above replaced it.
        return error;
    }

    @Override
    protected void onFinished(FFTError error) {
        if (config.listener != null) {
            if (error.getType() == ErrorType.None) {
                config.listener.onSuccess(config);
            } else {
                config.listener.onError(config, error);
            }
        }
    }

    @Override
    protected void onCancelled() {

    }

    public void onProgress(ProgressInfo progressInfo) {
        if (config.listener != null) {
            config.listener.onProgress(config, progressInfo);
        }
    }

    @Override
    public void start() {
        FFTError error = transfer();
        if (isCancelled())
            onCancelled();
        else
            finish(error);
    }

    public void finish(FFTError error) {
        onFinished(error);
    }

    @Override
    public synchronized void cancel() {
        // Only sets the flag; the copy loop checks it after each read.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
