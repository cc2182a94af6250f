/*
 * Serves one accepted HTTP connection, reading requests in a loop on a background thread until one
 * ends it. GET and HEAD are answered with a WebResources entry or an HTTPUploadSendingDataSource
 * response. A POST starts a MultipartReceivingTask that writes the multipart body into the
 * preferred receiving directory. When that task succeeds, its listener writes a reply on the same
 * socket and appends the received files to the shared TransferConfig. Every step reports failure
 * by replacing the shared error field, which stops the loop and decides whether onFinished reports
 * an error or completion.
 */
package com.obvivik.fastfiletransfer.foundation.http;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.files.LineReader;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.foundation.http2.HttpRequest;
import com.obvivik.fastfiletransfer.foundation.http2.HttpResponse;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.HTTPUploadSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;
import com.obvivik.fastfiletransfer.foundation.transfer.HttpReceivingConfig;
import com.obvivik.fastfiletransfer.foundation.transfer.HttpSendingTask;
import com.obvivik.fastfiletransfer.foundation.transfer.MultipartReceivingTask;
import com.obvivik.fastfiletransfer.foundation.transfer.ReceivingConfig;
import com.obvivik.fastfiletransfer.foundation.transfer.ReceivingListener;
import com.obvivik.fastfiletransfer.foundation.transfer.ReceivingTask;
import com.obvivik.fastfiletransfer.foundation.transfer.SendingConfig;
import com.obvivik.fastfiletransfer.foundation.transfer.SendingListener;
import com.obvivik.fastfiletransfer.foundation.transfer.SendingTask;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.service.FFTService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;

public class HTTPReceiver extends TransferTask {

    /**
     * Starts as None and is replaced by the first failure; the do-while in runInBackground repeats
     * only while this stays None.
     */
    private FFTError error = new FFTError(FFTError.ErrorType.None);
    /**
     * Running child tasks; their listeners null these on success or error, so cancelTransfer only
     * reaches a task that has not yet reported back.
     */
    private ReceivingTask download;
    private SendingTask upload;
    private final Socket socket;
    private InputStream input;
    private OutputStream output;
    private ProgressInfo progress;
    /**
     * Set when a request has no method, or after a POST has been received and answered;
     * runInBackground leaves its loop after the current handleRequest call when this is true.
     */
    private boolean finished = false;
    /**
     * Remembered from the last GET so the reply written after a POST uses the same
     * HTTPUploadSendingDataSource variant as the page that produced it.
     */
    private boolean simpleUploaderMode = false;

    static {
        // Loads the native library once, when the class is initialised, before any instance
        // exists.
        System.loadLibrary("fastfiletransfer");
    }

    public HTTPReceiver(TransferTask.TransferConfig config) {
        super(config);
        // config.tag must hold the accepted Socket; any other type makes this cast throw from the
        // constructor.
        socket = (Socket) this.config.tag;

        try {
            // A 200000 ms read timeout; a blocked read that exceeds it surfaces in readRequest as
            // SocketTimeoutException and becomes Transfer_ConnectionLost.
            socket.setSoTimeout(200000);
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            // The error is set here, but runInBackground's do-while still makes one handleRequest
            // pass, because the condition is tested only after the body.
            this.error = new FFTError(FFTError.ErrorType.Transfer_NotReachable);
            Logger.logObject(this, "Could not connect to sender: " + e.toString());
        }
    }

    private void receiveFile(HttpRequest request) {
        HttpReceivingConfig httpReceivingConfig = new HttpReceivingConfig();
        httpReceivingConfig.connection = socket;
        httpReceivingConfig.context = config.context;

        String contentType = request.headers.get("Content-Type");
        // Takes the boundary from the Content-Type header, e.g. "multipart/form-data;
        // boundary=XyZ" splits at ';' into " boundary=XyZ", then at '=' into "XyZ". A missing
        // header or missing ';' throws here, and runInBackground's catch turns that into
        // Transfer_ConnectionLost.
        String boundary = contentType.split(";")[1].split("=")[1].trim();

        AppPreferences preferences = new AppPreferences(config.context);
        httpReceivingConfig.path = preferences.getString(R.string.pref_key_receiving_directory);
        // The declared body length becomes the task's total size; a missing or non-numeric
        // Content-Length throws NumberFormatException, handled like the boundary case.
        httpReceivingConfig.totalSize = Long.parseLong(request.headers.get("Content-Length"));
        httpReceivingConfig.listener = new ReceivingListener() {
            @Override
            public void onSuccess(ReceivingConfig config) {
                // The reference is cleared before replying, so a cancel arriving during the reply
                // does not target the finished download.
                download = null;
                HTTPUploadSendingDataSource source = new HTTPUploadSendingDataSource(
                        HTTPReceiver.this.config.context,
                        request.headers.get("User-Agent"),
                        simpleUploaderMode);
                // Headers must go out before sendFile starts streaming the body on the same
                // socket.
                sendHeaders(source);
                sendFile(source);
                finished = true;

                // Add the received files to the result
                HTTPReceiver.this.config.completedReceives++;
                // Names and files accumulate across successful POSTs, while path is overwritten by
                // the latest receive.
                HTTPReceiver.this.config.fileNames.addAll(config.fileNames);
                HTTPReceiver.this.config.files.addAll(config.files);
                HTTPReceiver.this.config.path = config.path;
            }

            @Override
            public void onError(ReceivingConfig config, FFTError error) {
                Logger.logObject(this, "Error while receiving file: " + error.getType().toString());
                download = null;
                // Storing the error ends the request loop at its next condition check and makes
                // onFinished report this error.
                HTTPReceiver.this.error = error;
            }

            @Override
            public void onProgress(ReceivingConfig config, ProgressInfo progress) {
                updateProgress(config, progress);
            }
        };

        // A fresh ProgressInfo per POST, so elapsed time counts from this upload only; if no POST
        // ever happens, progress stays null and onFinished passes null to the listener.
        this.progress = new ProgressInfo();
        this.progress.startTime = Calendar.getInstance().getTimeInMillis();

        download = new MultipartReceivingTask(httpReceivingConfig, boundary);
        download.start();
    }

    /**
     * Merges task progress into the shared object: elapsedTime is now minus receiveFile's
     * startTime (e.g. start 1000, now 4500 gives 3500 ms), the byte and percentage values are
     * copied, and fileCount is the files received so far.
     */
    private void updateProgress(ReceivingConfig config, ProgressInfo progressInfo) {
        this.progress.timestamp = Calendar.getInstance().getTimeInMillis();
        this.progress.elapsedTime = this.progress.timestamp - this.progress.startTime;
        this.progress.transferredBytes = progressInfo.transferredBytes;
        this.progress.totalBytes = progressInfo.totalBytes;
        this.progress.percentage = progressInfo.percentage;
        this.progress.fileCount = config.files.size();

        // Wrapped in a one-element array because onProgressUpdate casts its values to
        // ProgressInfo[] and onProgress hands only element 0 to the listener.
        this.publishProgress(new ProgressInfo[]{this.progress});
    }

    /**
     * Streams the source's body over the same socket with an HttpSendingTask; its progress is
     * ignored, and only an error is recorded.
     */
    private void sendFile(SendingDataSource source) {
        SendingConfig sendingConfig = new SendingConfig();
        sendingConfig.context = config.context;
        sendingConfig.source = source;
        sendingConfig.destination = socket;
        sendingConfig.listener = new SendingListener() {
            @Override
            public void onSuccess(SendingConfig config) {
                upload = null;
            }

            @Override
            public void onError(SendingConfig config, FFTError error) {
                Logger.logObject(this, "Error while sending file: " + error.getType().toString());
                upload = null;
                HTTPReceiver.this.error = error;
            }

            @Override
            public void onProgress(SendingConfig config, ProgressInfo progress) {

            }
        };

        upload = new HttpSendingTask(sendingConfig);
        upload.start();
    }

    /**
     * config.context must be an FFTService; a failed cast throws inside the try and, like any
     * write failure, becomes Transfer_ConnectionLost.
     */
    private void sendProtocolData(String data) {
        try {
            ((FFTService) config.context).sendToStream(data, output);
        } catch (Exception e) {
            error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
            Logger.logObject(this, "Error when sending protocol data: " + e.toString());
        }
    }

    private void sendHeaders(SendingDataSource source) {
        HttpResponse response = buildResponse();

        // Only zipped sources get a download file name; other sources are sent without
        // Content-Disposition.
        if (source.isZipped()) {
            response.headers.put("Content-Disposition", "attachment; filename=\"" + source.getFileName(config.context) + "\"");
        }

        response.headers.put("Content-Encoding", source.getTransferEncoding());
        response.headers.put("Content-Type", source.getMimeType(config.context));
        response.headers.put("Content-Length", "" + source.getSize(config.context));

        String headers = response.toString();
        sendProtocolData(headers);
    }

    private void handleRequest() {
        HttpRequest request = readRequest();

        // Ends the loop without writing a reply when no usable request was read.
        if (request == null) {
            finished = true;
            return;
        }

        if (request.method == null) {
            finished = true;
            return;
        }

        // Requests without headers are not logged.
        if (request.headers.size() != 0)
            Logger.logDebug(this, "Received request: " + request.toString());

        if (request.method.equals("GET")) {
            SendingDataSource source;
            // Known web resources take precedence; every other URI gets an upload source, with
            // "/simpleuploader" selecting the simple variant.
            if (WebResources.containsResource(request.uri)) {
                source = WebResources.getResource(request.uri);
            } else {
                if (request.uri != null && request.uri.equals("/simpleuploader")) {
                    source = new HTTPUploadSendingDataSource(config.context, request.headers.get("User-Agent"), true);
                    simpleUploaderMode = true;
                } else {
                    source = new HTTPUploadSendingDataSource(config.context, request.headers.get("User-Agent"), false);
                    simpleUploaderMode = false;
                }
            }

            sendHeaders(source);
            sendFile(source);
        } else if (request.method.equals("HEAD")) {
            SendingDataSource source = new HTTPUploadSendingDataSource(config.context, request.headers.get("User-Agent"), false);
            sendHeaders(source);
        } else if (request.method.equals("PUT")) {

        } else if (request.method.equals("POST")) {
            // POST hands off to receiveFile; PUT and other methods write nothing, and the loop
            // reads the next request.
            receiveFile(request);
        }

    }

    private HttpResponse buildResponse() {
        HttpResponse response = new HttpResponse();
        response.headers.put("Server", config.context.getString(R.string.app_name));
        // "Connection: close" on every reply, since the socket is closed when runInBackground
        // ends.
        response.headers.put("Connection", "close");
        response.headers.put("Accept-Charset", "ISO-8859-1,UTF-8;q=0.7,*;q=0.7");
        return response;
    }

    /**
     * Reads lines until the first empty line or end of stream; the first line is the request line,
     * and later lines split at the first colon only, e.g. "Content-Type: text/plain" gives key
     * "Content-Type" and value "text/plain".
     */
    private HttpRequest readRequest() {
        HttpRequest request = new HttpRequest();
        String line;

        LineReader lineReader = new LineReader(input);

        try {
            while ((line = lineReader.readLine()) != null) {
                if (line.equals("")) {
                    break;
                }

                if (request.getRequestLine() == null)
                    request.parseRequestLine(line);
                else {
                    String parts[] = line.split(":", 2);
                    if (parts.length > 1)
                        request.headers.put(parts[0], parts[1].trim());
                    else
                        Logger.logObject(this, "Received non-compliant header part: " + line);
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
        }

        return request;
    }

    @Override
    protected FFTError runInBackground(Void... params) {
        // Handles requests on one connection until finished, cancellation, an exception, or a
        // non-None error stops it.
        do {
            try {
                handleRequest();
                if (finished)
                    break;

                if (isCancelled())
                    break;
            } catch (Exception e) {
                // Any exception from request handling, including header parsing failures, ends the
                // loop as Transfer_ConnectionLost.
                error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
                Logger.logException(this, "Error while communicating: ", e);
                break;
            }
        } while (error.getType() == FFTError.ErrorType.None);

        try {
            Logger.logDebug(this, "Finishing communication.");
            // A normal finish just closes; after cancellation the output is shut down first, and
            // failures in that path are only logged.
            if (!isCancelled()) {
                socket.close();
            } else {
                try {
                    socket.shutdownOutput();
                    socket.close();
                } catch (Exception e) {
                    Logger.logObject(this, "Error while cancelling sending: " + e.toString());
                }
            }
        } catch (Exception e) {
            Logger.logObject(this, "Could not close socket: " + e.toString());
        }

        return error;
    }

    @Override
    protected void onFinished(FFTError result) {
        // A non-None result goes to onError; otherwise onFinished receives the last ProgressInfo,
        // and nothing is reported without a listener.
        if (result.getType() != FFTError.ErrorType.None) {
            if (config.listener != null) {
                config.listener.onError(this, config, result);
                Logger.logObject(this, "HTTPReceivingManager failed");
            }
        } else {
            if (config.listener != null) {
                config.listener.onFinished(this, config, progress);
                Logger.logDebug(this, "HTTPReceivingManager succeeded");
            }
        }
    }

    /**
     * Only the first ProgressInfo is forwarded.
     */
    protected void onProgress(ProgressInfo... progress) {
        if (config.listener != null) {
            config.listener.onProgress(this, config, progress[0]);
        }
    }

    @Override
    protected void onStarted() {
        if (config.listener != null) {
            config.listener.onStart(this, config);
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Casts the generic values back to ProgressInfo[] for onProgress.
        onProgress((ProgressInfo[]) values);
    }

    @Override
    public void cancelTransfer() {
        if (upload != null)
            upload.cancel();
        if (download != null)
            download.cancel();
    }
}
