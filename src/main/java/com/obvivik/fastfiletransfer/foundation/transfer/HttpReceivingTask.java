/*
 * Receives files over an accepted socket and writes them under a content tree URI or a plain
 * folder path. start runs transfer synchronously. transfer checks the root folder, then for each
 * archive entry calls createLocalFile, which builds subfolders, picks a free name and opens
 * outputStream; the read loop then copies the entry into that stream while reporting progress.
 * Afterwards start calls onCancelled if the flag is set, otherwise finish, which reports success
 * or error to the listener.
 */
package com.obvivik.fastfiletransfer.foundation.transfer;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.FFTError.ErrorType;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.archive.ArchiveEntry;
import com.obvivik.fastfiletransfer.foundation.archive.ArchiveInputStream;
import com.obvivik.fastfiletransfer.foundation.archive.ChunkedInputStream;
import com.obvivik.fastfiletransfer.foundation.archive.DataArchiveInputStream;
import com.obvivik.fastfiletransfer.foundation.files.FileNames;
import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;

public class HttpReceivingTask extends ReceivingTask {

    /**
     * config.connection must hold a Socket, because the constructor casts it.
     */
    private final Socket socket;

    private OutputStream outputStream;

    private long bytesWritten;
    private int percentScale = 100;

    /**
     * Destination root, set in transfer before any entry is created.
     */
    private DocumentFile rootFile;
    private DocumentFile currentFile;

    public HttpReceivingTask(ReceivingConfig config) {
        super(config);

        socket = (Socket) config.connection;
        Logger.logDebug(this, "Initialized FFTReceivingTask");
    }

    /**
     * Maps an entry name such as "a/b/c.txt" onto folders a and b under rootFile, creating any
     * that are missing, then opens a buffered stream for the file. On a name clash it counts
     * upward until the name is free: with "c.txt" and "c-1.txt" present, the new file is
     * "c-2.txt".
     */
    private void createLocalFile(ArchiveEntry currentEntry) throws FileNotFoundException {
        Logger.logObject(this, "Trying to find file name to use locally");
        DocumentFile targetFolder = rootFile;
        String fileName = currentEntry.getName();

        String[] folderPlusName = fileName.split("/");
        if (folderPlusName.length > 1) {
            fileName = folderPlusName[folderPlusName.length - 1];
            for (int j = 0; j < folderPlusName.length - 1; j++) {
                String folderName = folderPlusName[j];
                // Never step above the receiving folder
                if (folderName.equals("..")) continue;
                DocumentFile nextFolder = targetFolder.findFile(folderName);
                if (nextFolder == null || !nextFolder.isDirectory())
                    nextFolder = targetFolder.createDirectory(folderName);
                targetFolder = nextFolder;
            }
        }

        String name = FileNames.removeExtension(fileName);
        String extension = FileNames.getExtensionWithDot(fileName);

        int i = 1;
        while (targetFolder.findFile(fileName) != null) {
            fileName = name + "-" + i + extension;
            i++;
        }
        // A plain folder appends the extension of the type to the name, so it gets no type.
        currentFile = targetFolder.createFile(config.path.startsWith("content") ? "application/octet-stream" : null, fileName);
        // A null file does not stop the method here. currentFile.getParentFile() then throws
        // inside the try below, and that is rethrown as FileNotFoundException.
        if (currentFile == null) Logger.logObject(this, "Could not create file");
        Logger.logObject(this, "Started new file: " + fileName);
        // Each name and its file are added together, in arrival order, so the two lists stay
        // index-aligned.
        config.fileNames.add(fileName);
        config.files.add(currentFile);

        try {
            if (!currentFile.getParentFile().exists()) {
                Logger.logObject(this, "Destination directory does not exist");
            }
            outputStream =
                    new BufferedOutputStream(
                            config.context.getContentResolver().openOutputStream(currentFile.getUri()),
                            32768);
        } catch (Exception e) {
            Logger.logObject(this, "Error creating streams: " + e.toString());
            // Every failure to open is reported as FileNotFoundException, so transfer maps it to
            // Transfer_PathNotAccessible.
            throw new FileNotFoundException("Could not write " + fileName);
        }
        bytesWritten = 0;
    }

    @Override
    protected void onProgress(ProgressInfo progressInfo) {
        if ((config.listener != null) && !isCancelled()) {
            config.listener.onProgress(config, progressInfo);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected FFTError transfer() {
        final String path = config.path;
        // Tree URIs are used as given; the existence, write and free-space checks below apply only
        // to plain paths.
        if (path.startsWith("content")) {
            rootFile = DocumentFile.fromTreeUri(config.context, Uri.parse(path));
        } else {
            File rootFileF = new File(config.path);
            if (!rootFileF.exists()) {
                Logger.logDebug(this, "Creating receiving dir");
                rootFileF.mkdirs();
            }
            if ((rootFileF == null) || !rootFileF.canWrite()) {
                Logger.logObject(this, "Cannot access path");
                return new FFTError(ErrorType.Transfer_PathNotAccessible);
            }

            if (rootFileF.getUsableSpace() < config.totalSize) {
                Logger.logObject(this, "Not enough free space");
                return new FFTError(ErrorType.Transfer_NotEnoughFreeSpace);
            }

            rootFile = DocumentFile.fromFile(rootFileF);
        }

        if ((rootFile == null) || !rootFile.canWrite()) {
            return new FFTError(ErrorType.Transfer_PathNotAccessible);
        }

        Logger.logDebug(this, "Starting receiving...");

        try {
            InputStream inputStream = socket.getInputStream();
            byte[] buffer = new byte[32768];
            int noOfBytes;
            long totalDataRead = 0;
            // Socket bytes pass through a 32 KB buffer and then ChunkedInputStream, and entries
            // and their data are read from the DataArchiveInputStream on top.
            ArchiveInputStream fftInputStream =
                    new DataArchiveInputStream(new ChunkedInputStream(
                            new BufferedInputStream(inputStream, 32768)));

            ArchiveEntry currentEntry;
            ProgressInfo progressInfo = new ProgressInfo();
            progressInfo.startTime = Calendar.getInstance().getTimeInMillis();
            progressInfo.totalBytes = config.totalSize;

            // A null from getNextEntry ends the transfer; a -1 from read ends the current entry,
            // which is flushed and closed before the next one is opened.
            while (!isCancelled() && ((currentEntry = fftInputStream.getNextEntry()) != null)) {
                createLocalFile(currentEntry);

                while (!isCancelled() && ((noOfBytes = fftInputStream.read(buffer)) != -1)) {
                    totalDataRead += noOfBytes;

                    // Update Progress
                    progressInfo.percentage = (float) totalDataRead * 100 / config.totalSize;
                    // Bytes are counted across all entries against config.totalSize, so 50,000 of
                    // 200,000 read gives a percentage of 25.0. The same ProgressInfo is updated
                    // and passed on for every chunk, before that chunk is written.
                    progressInfo.transferredBytes = totalDataRead;
                    progressInfo.timestamp = Calendar.getInstance().getTimeInMillis();
                    progressInfo.elapsedTime = progressInfo.timestamp - progressInfo.startTime;
                    onProgress(progressInfo);
                    outputStream.write(buffer, 0, noOfBytes);
                }
                outputStream.flush();
                // Runs even when a cancel cut the entry short, so a partial file is closed before
                // the outer loop stops.
                outputStream.close();
            }

            Logger.logDebug(this, "Finished receiving " + config.fileNames);
            if (isCancelled()) Logger.logObject(this, "Was cancelled");

        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so file-creation failures map to
            // PathNotAccessible rather than ConnectionLost.
            Logger.logException(this, "Could not create file: ", e);
            return new FFTError(ErrorType.Transfer_PathNotAccessible);
        } catch (IOException e) {
            Logger.logException(this, "Error while receiving file: ", e);
            // Only the stream of the entry in progress can still be open. Its close error is
            // ignored so that ConnectionLost is still returned.
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException closeError) {
            }
            return new FFTError(ErrorType.Transfer_ConnectionLost);
        }

        // Also returned after a cancel; start then calls onCancelled instead of finish.
        return FFTError.NONE;
    }

    @Override
    protected void onFinished(FFTError error) {
        if (error.getType() != ErrorType.None) {
            if (config.listener != null) {
                config.listener.onError(config, error);
                Logger.logObject(this, "HTTPReceivingTask failed");
            }
        } else {
            if (config.listener != null) {
                config.listener.onSuccess(config);
                Logger.logObject(this, "HTTPReceivingTask succeeded");
            }
        }
        Logger.logObject(this, "HTTPReceivingTask finished");
    }

    /**
     * Deletes the first entry of config.directories, and any failure there, including an empty
     * list, is swallowed. The listener gets no callback on cancel.
     */
    public void onCancelled() {
        try {
            config.directories.get(0).delete();
        } catch (Exception e) {
        }
        Logger.logObject(this, "Receiving was cancelled");
    }

    public void finish(FFTError error) {
        onFinished(error);
    }

    @Override
    public void start() {
        // The cancel flag is checked after transfer returns, so a cancel takes precedence over any
        // error transfer produced.
        FFTError error = transfer();
        if (isCancelled()) {
            onCancelled();
        } else {
            finish(error);
        }
    }

    @Override
    public synchronized void cancel() {
        // Only sets the flag, which transfer notices at its next loop check, so a read already
        // blocked on the socket is not interrupted.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
