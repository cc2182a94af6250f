/*
 * Receives a multipart body from a socket and writes each part as a file, either under a document
 * tree Uri or under a plain folder path. transfer() reads the socket in rounds into a buffer that
 * holds a 31457-byte window plus a tail one byte shorter than the boundary delimiter. A two-state
 * parser walks the window. In Header state, readHeader collects lines and startFile creates the
 * next file; in Data state, writeData copies bytes up to the next delimiter. After a full window
 * the tail is moved to the front, so a delimiter split across two reads is still found. Progress,
 * file names and files go into the shared config, and start() reports the result to the listener
 * unless the task was cancelled.
 */
package com.obvivik.fastfiletransfer.foundation.transfer;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.files.FileNames;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.foundation.http2.HeaderMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MultipartReceivingTask extends ReceivingTask {

    private final Socket socket;
    private InputStream input;

    private final HttpReceivingConfig httpConfig;

    enum ParseState { Header, Data }

    /**
     * Reused for every progress report; its start time and total are set once in transfer().
     */
    private ProgressInfo progress = new ProgressInfo();

    /**
     * Folder that part paths are resolved against; it is set at the start of transfer().
     */
    private DocumentFile rootFolder;
    private DocumentFile currentFile;
    /**
     * Stream of the file being written; startFile closes the previous one before opening the next.
     */
    private OutputStream output;
    private final boolean paused = false;

    private OutputStream spareOutput = null;
    /**
     * Counts raw socket bytes across all rounds and is compared with totalSize to end the read
     * loop.
     */
    private long bytesReceived = 0;
    private long bytesInFile = 0;
    /**
     * Read cursor into buffer. Skipping a delimiter may push it past the window end, and
     * transfer() carries that excess into the next round.
     */
    private int bufferPos = 0;

    private byte[] buffer;
    /**
     * The delimiter searched for inside part data: CRLF, two dashes, then the boundary string.
     * Because the CRLF belongs to the delimiter, the line break before it is never written into a
     * file.
     */
    private final byte[] boundary;
    /**
     * Equals the delimiter's byte count when the boundary string is single-byte text: "abc" gives
     * 3 + 4 = 7.
     */
    private final int boundaryLength;
    private boolean closed = false;
    /**
     * Header lines collected so far for the current part, or null between parts; its last entry
     * may be unfinished text waiting for the next round.
     */
    private ArrayList<String> headerLines;
    /**
     * Starts in Header because the body opens with a delimiter line followed by the first part's
     * headers.
     */
    private ParseState state = ParseState.Header;

    /**
     * The config must be an HttpReceivingConfig whose connection is a Socket, or the casts throw
     * ClassCastException. For boundary "abc" the delimiter is the 7 bytes CR LF - - a b c.
     */
    public MultipartReceivingTask(ReceivingConfig config, String boundary) {
        super(config);
        this.httpConfig = (HttpReceivingConfig) config;
        this.socket = (Socket)httpConfig.connection;
        this.boundary = ("\r\n--" + boundary).getBytes();
        Logger.logDebug(this, "Boundary is: " + this.boundary.toString());
        this.boundaryLength = boundary.length() + 4;
        Logger.logDebug(this, "Initialized MultipartReceivingTask");
    }

    /**
     * Turns collected header lines into a map; for example "Content-Disposition: form-data"
     * becomes key "content-disposition". The body's opening delimiter line lands among the first
     * part's lines and is dropped here if it contains no colon.
     */
    private HeaderMap parseHeaders(ArrayList<String> lines) {
        HeaderMap result = new HeaderMap();
        for (String s : lines) {
            // The text after the first colon is the value. Names are lowercased, a later duplicate
            // replaces an earlier one, and lines without a colon are dropped.
            String[] comp = s.split(":", 2);
            if (comp.length > 1) {
                result.headers.put(comp[0].toLowerCase(), comp[1].trim());
            }
        }
        return result;
    }

    private void onChunk(int read) {

    }

    /**
     * Called once a part's header is complete. It ends the previous file, takes the name from
     * Content-Disposition, creates any folders in that name's path and then the file, and opens
     * its stream. A failure to open the stream surfaces as FileNotFoundException, which transfer()
     * reports as Transfer_PathNotAccessible.
     */
    private void startFile(HeaderMap header) throws IOException {
        if (output != null) {
            output.flush();
            output.close();
        }
        Logger.logObject(this, "Header: " + header.toString());
        // The name is taken from between the first and last quote of the text after the second
        // ';', so ` filename="a/b.txt"` gives a/b.txt.
        String[] cdComponents = header.headers.get("Content-Disposition".toLowerCase()).split(";", 3);
        if (cdComponents.length < 3) throw new IOException("Received corrupt header: "
                + header.toString());
        String line = cdComponents[2];
        String fileName = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
        // Try to look up hierarchical file names
        Logger.logObject(this, "Trying to find file name to use locally");
        DocumentFile containingFile = rootFolder;
        // For "x/./y/a.txt", folders x and y are found or created in turn and the file is named
        // a.txt. An existing entry with a folder's name that is not a directory leads to
        // createDirectory.
        String[] names = fileName.split("/");
        if (names.length > 1) {
            fileName = names[names.length - 1];
            for (int i = 0; i < names.length -1; i++) {
                String name = names[i];
                if (name.isEmpty() || name.equals(".") || name.equals("..")) continue;
                DocumentFile newContainingFile = containingFile.findFile(name);
                if (newContainingFile == null || !newContainingFile.isDirectory()) {
                    newContainingFile = containingFile.createDirectory(name);
                }
                containingFile = newContainingFile;
            }
        }
        // Each candidate name is rebuilt from the base: with a.txt and a-1.txt present, the new
        // file becomes a-2.txt.
        int i = 1;
        String fileNameWithoutExtension = FileNames.removeExtension(fileName);
        String fileNameExtension = FileNames.getExtensionWithDot(fileName);
        while (containingFile.findFile(fileName) != null) {
            fileName = fileNameWithoutExtension + "-" + i + fileNameExtension;
            i++;
        }
        // A plain folder appends the extension of the type to the name, so it gets no type.
        currentFile = containingFile.createFile(httpConfig.path.startsWith("content") ? "application/octet-stream" : null, fileName);
        if (currentFile == null) {
            Logger.logObject(this, "Could not create file");
        }
        Logger.logObject(this, "Started new file: " + fileName);
        // Names and files are appended in the order parts arrive, so both lists stay
        // index-aligned.
        httpConfig.fileNames.add(fileName);
        httpConfig.files.add(currentFile);
        try {
            if (!currentFile.getParentFile().exists()) {
                Logger.logObject(this, "Destination directory does not exist");
            }
            output = httpConfig.context.getContentResolver().openOutputStream(currentFile.getUri());
        } catch (Exception e) {
            Logger.logObject(this, "Error creating streams: " + e.toString());
            throw new FileNotFoundException("Could not write " + fileName);
        }
        bytesInFile = 0;
    }

    /**
     * Writes buffer from bufferPos up to stop into the current file and moves the cursor to stop.
     * -1 means the window end, 31457, so the carried tail is never written in the same round.
     * Example: cursor 100 and delimiter at 600 write 500 bytes and leave the cursor at 600.
     */
    private void writeData(int newDataLength) throws IOException {
        int stop;
        if (newDataLength == -1) {
            stop = 31457;
        } else {
            stop = newDataLength;
        }
        output.write(buffer, bufferPos, stop - bufferPos);
        bufferPos += stop - bufferPos;
    }

    /**
     * Called once per round with that round's socket byte count. Example: 15000 of 60000 bytes
     * gives 25.0 percent. elapsedTime counts from the startTime set in transfer().
     */
    private void updateProgress(int read) {
        bytesReceived += read;
        bytesInFile += read;
        float percentages = bytesReceived * 100.0f / httpConfig.totalSize;
        progress.percentage = percentages;
        progress.transferredBytes = bytesReceived;
        progress.timestamp = Calendar.getInstance().getTimeInMillis();
        progress.elapsedTime = progress.timestamp - progress.startTime;
        onProgress(progress);
    }

    /**
     * Consumes header text from the cursor to the window end. On the blank line that ends a
     * header, it places the cursor on the first data byte, clears headerLines and returns the
     * parsed map. Otherwise it keeps the lines, moves the cursor to the window end and returns an
     * empty map. Example: "Content-Type: x\r\n\r\nD" read from cursor 0 moves it to 17 after the
     * line, then to 19 onto D.
     */
    private HeaderMap readHeader() {
        // A non-null headerLines on entry means the last call ran out of buffer mid-header: its
        // last entry is the unfinished text, which is read again in front of the new bytes.
        String previousText = "";
        if (headerLines == null) {
            headerLines = new ArrayList<>();
        } else {
            previousText = headerLines.remove(headerLines.size() - 1);
        }
        String headerLine = null;
        try {
            // Decodes only up to the window end, so bytes in the carried tail are decoded in the
            // next round, after they have moved to the front.
            headerLine = new String(buffer, bufferPos, buffer.length - (boundary.length - 1) -
                    bufferPos, "UTF-8");
            Logger.logDebug(this, "New: " + headerLine);
        } catch (UnsupportedEncodingException e) {
            Logger.logException(this, "Unsupported encoding when " +
                    "receiving header", e);
        }
        // Only text followed by CRLF is a line; the last piece (maybe a lone CR) waits for more.
        // The unfinished text lies before this buffer, so bufferPos starts that far back.
        bufferPos -= previousText.getBytes().length;
        String[] lines = (previousText + headerLine).split("\r\n", -1);
        // The last piece is excluded because it has no CRLF after it yet.
        for (int i = 0; i < lines.length - 1; i++) {
            String line = lines[i];
            if (line.equals("")) {
                // Move cursor onto actual data
                bufferPos += 2;
                HeaderMap result = parseHeaders(headerLines);
                headerLines = null;
                return result;
            }
            headerLines.add(line);
            bufferPos += line.getBytes().length + 2; // +2 == \r\n
        }
        headerLines.add(lines[lines.length - 1]);
        bufferPos = buffer.length - (boundary.length - 1);
        // An empty map means the header continues in the next read, with headerLines kept.
        Logger.logObject(this, "Buffer ended in the middle of the header!");
        return new HeaderMap();
    }

    /**
     * Naive scan that returns the first index at or after offset where pattern fully matches, or
     * -1. Example: 10 bytes of data and a 3-byte pattern allow starts 0 to 7 only.
     */
    public int indexOf(byte[] data, byte[] pattern, int offset) {
        if (pattern.length == 0) return -1;
        int lastPossibleStart = data.length - pattern.length;
        if (offset > lastPossibleStart) return -1;
        outerloop:
        for (int i = offset; i <= lastPossibleStart; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (pattern[j] != data[i + j]) continue outerloop;
            }
            return i;
        }
        return -1;
    }

    @Override
    @SuppressLint("NewApi")
    protected FFTError transfer() {
        String pathDescription = httpConfig.path;
        // Paths starting with "content" are treated as document tree Uris. Anything else is a file
        // system path, created if missing and checked for writability and free space before any
        // byte is read.
        if (pathDescription.startsWith("content")) {
            rootFolder = DocumentFile.fromTreeUri(httpConfig.context, Uri.parse(pathDescription));
        } else {
            File path = new File(httpConfig.path);
            if (!path.exists()) {
                Logger.logDebug(this, "Creating receiving dir");
                path.mkdirs();
            }
            if (path == null || !path.canWrite()) {
                Logger.logObject(this, "Cannot access path");
                return new FFTError(FFTError.ErrorType.Transfer_PathNotAccessible);
            }
            if (path.getUsableSpace() < httpConfig.totalSize) {
                Logger.logObject(this, "Not enough free space");
                return new FFTError(FFTError.ErrorType.Transfer_NotEnoughFreeSpace);
            }
            rootFolder = DocumentFile.fromFile(path);
        }

        Logger.logDebug(this, "Starting receiving...");
        progress.startTime = Calendar.getInstance().getTimeInMillis();
        progress.totalBytes = httpConfig.totalSize;

        try {
            input = socket.getInputStream();
            // The buffer holds the window plus one byte less than the delimiter, so a delimiter
            // starting at the last window byte still fits completely. One starting later is found
            // after the tail moves to the front.
            buffer = new byte[31457 + (boundary.length - 1)];
            int read;
            int requestedSize = 31457 + (boundary.length - 1);
            int oldDataLength = 0;
            while (bytesReceived < httpConfig.totalSize && !isCancelled()) {
                // The first round asks for the whole buffer from offset 0. Later rounds read after
                // the carried tail and ask for exactly the window size, so each full round ends
                // with a fresh tail.
                read = input.read(buffer, oldDataLength, requestedSize);
                if (read == -1) {
                    break;
                }
                // Fill the buffer if possible
                while (read < requestedSize && bytesReceived + read < httpConfig.totalSize) {
                    int newBytes = input.read(buffer, oldDataLength + read,
                            requestedSize - read);
                    if (newBytes == -1) {
                        break;
                    } else {
                        read += newBytes;
                    }
                }
                // A boundary and its CRLF may reach past the window: the round starts after them.
                bufferPos = Math.max(bufferPos - 31457, 0);
                oldDataLength = boundary.length - 1;
                onChunk(read);
                // Parsing stops at the window end; on a full round the tail is left for the next
                // round.
                while (bufferPos < Math.min(read, 31457)) {
                    if (state == ParseState.Header) {
                        HeaderMap header = readHeader();
                        if (header != null && header.headers.size() > 0) {
                            state = ParseState.Data;
                            startFile(header);
                        } else if (header == null) {
                            Logger.logObject(this, "Multipart header is empty at offset: " +
                                    (bytesReceived + bufferPos));
                            return new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
                        } else {
                            Logger.logObject(this, "Header split to multiple buffers at offset: " +
                                    (bytesReceived + bufferPos));
                        }
                    } else {
                        // The search also covers the tail, so it finds a delimiter that straddles
                        // the window end.
                        int boundaryPosition = indexOf(buffer, boundary, bufferPos);
                        if (boundaryPosition < bufferPos) {
                            // Boundary not found in buffer, write all data
                            writeData(-1);
                        } else {
                            writeData(boundaryPosition);
                            // In a short round, a delimiter whose position plus 4 equals read is
                            // skipped together with four more bytes (the length of "--" and CRLF),
                            // and the state stays Data. Any other delimiter is skipped with its
                            // following CRLF, and parsing returns to Header.
                            if(read < 31457 && boundaryPosition+4 == read) {
                                bufferPos += boundaryLength + 4;
                            } else {
                                state = ParseState.Header;
                                bufferPos += boundaryLength + 2;
                            }
                        }
                    }
                }
                if (read >= 31457) {
                    // Copy end of last buffer to start of new buffer so that boundaries between
                    // buffers can be detected
                    System.arraycopy(buffer, 31457, buffer, 0,
                            boundary.length - 1);
                    // Zeroing starts right after the carried bytes, whose count is boundaryLength
                    // - 1, so stale bytes from the previous round cannot match the delimiter
                    // later.
                    Arrays.fill(buffer, boundaryLength - 1, buffer.length, (byte) 0);
                }
                updateProgress(read);
                // The carried-over end of the previous buffer occupies the start from now on
                requestedSize = 31457;
            }
            // The loop ended short of the total without a cancel, so the socket stream ended
            // early.
            if (!isCancelled() && bytesReceived < httpConfig.totalSize) {
                Logger.logObject(this, "Sender cancelled transfer");
                return new FFTError(FFTError.ErrorType.Transfer_CancelledBySender);
            }
            if (isCancelled()) Logger.logObject(this, "Was cancelled");
            // Closes the last file; each earlier file was closed by startFile.
            if (output != null) {
                output.flush();
                output.close();
            }
            Logger.logDebug(this, "Flushed and closed output");
        } catch (FileNotFoundException e) {
            Logger.logException(this, "Could not create file: ", e);
            return new FFTError(FFTError.ErrorType.Transfer_PathNotAccessible);
        } catch (IOException e) {
            Logger.logException(this, "Error while receiving file: ", e);
            try {
                if (output != null) output.close();
            } catch (IOException closeError) {
            }
            return new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
        }
        return FFTError.NONE;
    }

    @Override
    protected void onFinished(FFTError error) {
        if (error.getType() != FFTError.ErrorType.None) {
            if (httpConfig.listener != null) {
                httpConfig.listener.onError(httpConfig, error);
                Logger.logObject(this, "HTTPReceivingTask failed");
            }
        } else {
            if (httpConfig.listener != null) {
                httpConfig.listener.onSuccess(httpConfig);
                Logger.logObject(this, "HTTPReceivingTask succeeded");
            }
        }
        Logger.logObject(this, "HTTPReceivingTask finished");
    }

    @Override
    protected void onProgress(ProgressInfo p) {
        if (httpConfig.listener != null) {
            httpConfig.listener.onProgress(httpConfig, p);
        }
    }

    public void onCancelled() {
        Logger.logObject(this, "Receiving was cancelled");
    }

    public void finish(FFTError error) {
        onFinished(error);
    }

    @Override
    public void start() {
        FFTError error = transfer();
        if (isCancelled()) {
            onCancelled();
        } else {
            finish(error);
        }
    }

    @Override
    public synchronized void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
