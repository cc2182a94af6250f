/*
 * Receives files from a sender over an already connected socket, using a small HTTP-like exchange.
 * doInBackground sends a GET for /zip, reads the response status line and headers, and hands the
 * socket and the announced uncompressed size to an inner HttpReceivingTask. That inner task's
 * callbacks record completed files, errors and progress in this task's shared fields. Whatever the
 * error field holds at the end becomes the result that onPostExecute passes to the listener.
 * cancelTransfer reaches only the inner task that is still running.
 */
package com.obvivik.fastfiletransfer.foundation.http;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.files.LineReader;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.foundation.http2.HttpRequest;
import com.obvivik.fastfiletransfer.foundation.http2.HttpResponse;
import com.obvivik.fastfiletransfer.foundation.transfer.ReceivingConfig;
import com.obvivik.fastfiletransfer.foundation.transfer.ReceivingListener;
import com.obvivik.fastfiletransfer.foundation.transfer.HttpReceivingTask;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.service.FFTService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;

public class ReceivingTask extends TransferTask {
    /**
     * readHeaders ends the header block at the line equal to this token.
     */
    private static final String StopToken = "";
    private final Socket socket;
    /**
     * Fully qualified because it names the transfer package's ReceivingTask, which this class
     * shadows with its own simple name. It holds only the inner task that is still running.
     */
    private com.obvivik.fastfiletransfer.foundation.transfer.ReceivingTask currentTask;
    private InputStream input;
    private OutputStream output;
    /**
     * Starts as None and is overwritten by each failing step. doInBackground returns the last
     * value written, so a later failure replaces an earlier one.
     */
    private FFTError error = new FFTError(FFTError.ErrorType.None);
    private ProgressInfo progressInfo;

    public ReceivingTask(TransferTask.TransferConfig config) {
        super(config);
        // config.tag must hold the connected socket. An IOException while taking its streams is
        // recorded in error rather than thrown.
        socket = (Socket) config.tag;

        try {
            socket.setSoTimeout(200000);
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            error = new FFTError(FFTError.ErrorType.Transfer_NotReachable);
            Logger.logObject(this, "Could not connect to sender: " + e.toString());
        }
    }

    private void startFileReceive(HttpResponse response) {
        ReceivingConfig rfc;
        rfc = new ReceivingConfig();
        rfc.connection = socket;
        rfc.context = config.context;
        AppPreferences prefs = new AppPreferences(config.context);
        rfc.path = prefs.getString(R.string.pref_key_receiving_directory);
        // Header names are stored lowercased by readHeaders, so the lookup key is lowercased too.
        // A missing header makes parseLong throw NumberFormatException, which doInBackground
        // catches and reports as a lost connection.
        String fileSize = response.headers.get("Uncompressed-Size".toLowerCase());
        rfc.totalSize = Long.parseLong(fileSize);
        rfc.listener = new ReceivingListener() {

            @Override
            public void onSuccess(ReceivingConfig config) {
                // currentTask is cleared on finish and on error so cancelTransfer never cancels a
                // task that already ended.
                currentTask = null;
                // Copies the inner task's file names, files and path into this task's config so
                // onFinished sees the accumulated totals. completedReceives counts each successful
                // inner receive.
                ReceivingTask.this.config.completedReceives++;
                ReceivingTask.this.config.fileNames.addAll(config.fileNames);
                ReceivingTask.this.config.files.addAll(config.files);
                ReceivingTask.this.config.path = config.path;
            }

            @Override
            public void onError(ReceivingConfig config, FFTError error) {
                Logger.logObject(this, "Error while receiving file: " + error.getType().toString());
                currentTask = null;
                ReceivingTask.this.error = error;
            }

            @Override
            public void onProgress(ReceivingConfig config, ProgressInfo progressInfo) {
                ReceivingTask.this.onFileProgress(config, progressInfo);
            }
        };

        // One ProgressInfo is created here and reused by every progress update, so its startTime
        // marks when the file receive began.
        progressInfo = new ProgressInfo();
        progressInfo.startTime = Calendar.getInstance().getTimeInMillis();

        currentTask = new HttpReceivingTask(rfc);
        currentTask.start();
    }

    private void onFileProgress(ReceivingConfig config, ProgressInfo aProgressInfo) {
        progressInfo.timestamp = Calendar.getInstance().getTimeInMillis();
        // elapsedTime is measured from startFileReceive: for example, startTime 1000 and timestamp
        // 4500 give 3500 ms. Byte counts and the file name come from the inner task's report,
        // while fileCount is the size of its file list.
        progressInfo.elapsedTime = progressInfo.timestamp - progressInfo.startTime;
        progressInfo.transferredBytes = aProgressInfo.transferredBytes;
        progressInfo.totalBytes = aProgressInfo.totalBytes;
        progressInfo.currentFileName = aProgressInfo.currentFileName;
        progressInfo.fileCount = config.files.size();

        publishProgress(progressInfo);
    }

    private void sendProtocolData(String data) {
        // config.context must be the FFTService for this cast. Any failure, including a failed
        // write, is recorded as a lost connection instead of thrown, so the next step still runs.
        try {
            ((FFTService) config.context).sendToStream(data, output);
        } catch (Exception e) {
            error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
            Logger.logObject(this, "Error when sending protocol data: " + e.toString());
        }
    }

    private void sendGetRequest() {
        HttpRequest request = new HttpRequest();
        // Requests the /zip resource; the only header sent is User-Agent, carrying the application
        // name.
        request.parseRequestLine("GET /zip HTTP/1.1");
        request.headers.put("User-Agent", config.context.getString(R.string.app_name));

        sendProtocolData(request.toString());
    }

    /**
     * Reads the status line and headers of the response until an empty line.
     */
    private HttpResponse readHeaders() {
        HttpResponse response = new HttpResponse();
        response.reset();

        LineReader reader = new LineReader(input);

        try {
            String line;
            // The first line read becomes the status line and each later line a header, until the
            // stop token or the end of the stream.
            while ((line = reader.readLine()) != null) {
                if (line.equals(StopToken)) {
                    break;
                }

                if (response.getStatusLine() == null) {
                    response.parseStatusLine(line);
                } else {
                    // The text after the first colon is the value, e.g. "host: a:80" stores
                    // "a:80".
                    String[] headerParts = line.split(":", 2);
                    // Lines without a colon are logged and skipped. Names and values are both
                    // lowercased, so lookups must use lowercase keys, and values lose their
                    // original case.
                    if (headerParts.length > 1) {
                        response.headers.put(headerParts[0].toLowerCase(), headerParts[1].trim().toLowerCase());
                    } else {
                        Logger.logObject(this, "Received non-compliant header part: " + line);
                    }
                }

                if (line.length() == 0) {
                    Logger.logObject(this, "Received nothing, raising error");
                    error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
                }
            }
        } catch (SocketTimeoutException e) {
            Logger.logObject(this, "Timed out while receiving protocol data");
            error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
        } catch (IOException e) {
            Logger.logObject(this, "Error when receiving protocol data: " + e.toString());
            error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
        }
        return response;
    }

    @Override
    protected FFTError doInBackground(Void... params) {
        try {
            // This 5000 ms read timeout replaces the 200000 ms set in the constructor before the
            // request goes out, so readHeaders gives up after 5 s without data.
            socket.setSoTimeout(5000);
            sendGetRequest();

            HttpResponse response = readHeaders();
            // A response without headers, such as an empty or timed-out reply, returns
            // Guest_CouldNotEnable directly. The socket is left open, and that value is returned
            // instead of the error field.
            if (response.headers.size() > 0) {
                startFileReceive(response);
            } else {
                return new FFTError(FFTError.ErrorType.Guest_CouldNotEnable);
            }

            Logger.logDebug(this, "Finishing communication.");
            // A cancelled transfer half-closes the output before closing the socket, and its
            // errors are only logged. The normal path closes directly, and a failure there falls
            // to the outer catch.
            if (isCancelled()) {
                try {
                    socket.shutdownOutput();
                    socket.close();
                } catch (Exception e) {
                    Logger.logObject(this, "Error while cancelling sending: " + e.toString());
                }
            } else {
                socket.close();
            }
        } catch (Exception e) {
            Logger.logObject(this, "Error when receiving: " + e.toString());
            error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
        }

        return error;
    }

    @Override
    protected void onPostExecute(FFTError result) {
        // Only a None result counts as success. With no listener, both outcomes are dropped.
        if (result.getType() == FFTError.ErrorType.None) {
            if (config.listener != null) {
                config.listener.onFinished(this, config, progressInfo);
                Logger.logDebug(this, "FFTReceivingManager succeeded");
            }
        } else {
            if (config.listener != null) {
                config.listener.onError(this, config, result);
                Logger.logObject(this, "FFTReceivingManager failed");
            }
        }

    }

    /**
     * Only the first ProgressInfo is forwarded; onFileProgress always publishes exactly one.
     */
    protected void notifyProgress(ProgressInfo... infos) {
        if (config.listener != null) {
            config.listener.onProgress(this, config, infos[0]);
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        notifyProgress((ProgressInfo[]) values);
    }


    @Override
    public void cancelTransfer() {
        Logger.logDebug(this, "Cancelling FFTRM");
        if (currentTask != null) {
            currentTask.cancel();
            Logger.logDebug(this, "Cancelling task");
        }
    }

    static {
        // Loads the native fastfiletransfer library once, when the class is first initialized. If
        // the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("fastfiletransfer");
    }
}
