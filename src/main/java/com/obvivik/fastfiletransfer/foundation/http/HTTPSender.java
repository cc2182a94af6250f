/*
 * Answers a single HTTP request on an accepted socket, serving the files in config.source.
 * Depending on the request it returns a gzipped index page, a single file, a numbered file, a zip
 * of all files, or a web resource. handleRequest reads the request and classifies the User-Agent,
 * then calls sendHeader to write headers and sendSource to start a SendingTask that streams the
 * body on the same socket. Only sends started with notify true feed the per-source sentBytes map,
 * which onSendingProgress sums into one shared ProgressInfo. Failures replace the error field,
 * which runInBackground returns after closing the socket, and onFinished reports it to the
 * listener.
 */
package com.obvivik.fastfiletransfer.foundation.http;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.foundation.ProgressInfo;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.foundation.http2.HttpRequest;
import com.obvivik.fastfiletransfer.foundation.http2.HttpResponse;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.GZipSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.IndexSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.ZipSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.iOSFixSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.transfer.HttpSendingTask;
import com.obvivik.fastfiletransfer.foundation.transfer.SendingConfig;
import com.obvivik.fastfiletransfer.foundation.transfer.SendingListener;
import com.obvivik.fastfiletransfer.foundation.transfer.SendingTask;
import com.obvivik.fastfiletransfer.foundation.transfer.ZipSendingTask;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;
import com.obvivik.fastfiletransfer.service.FFTService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.HashMap;

public class HTTPSender extends StreamTask {

    /**
     * Bytes sent per notifying source. The keys also drive getTotalSize and fileCount, so a source
     * counts only after its first progress callback.
     */
    private final HashMap<SendingDataSource, Long> sentBytes = new HashMap<SendingDataSource, Long>();
    private final ProgressInfo progress = new ProgressInfo();
    private float lastPercent = 0.0f;
    private FFTError error = new FFTError(FFTError.ErrorType.None);
    /**
     * The send in flight; its listener clears it on success or error, and cancelTransfer cancels
     * it if still set.
     */
    private SendingTask currentSender;
    private boolean finished = false;
    private boolean isSamsung = false;
    private final Socket socket;
    private InputStream input;
    private OutputStream output;

    static {
        // Loads the native library once, when the class is initialised.
        System.loadLibrary("fastfiletransfer");
    }

    public HTTPSender(StreamConfig config) {
        super(config);
        // config.tag must hold the accepted Socket, or this cast throws from the constructor.
        socket = (Socket)this.config.tag;

        try {
            // A 20000 ms read timeout; readRequest turns a timeout into Transfer_ConnectionLost.
            socket.setSoTimeout(20000);
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            this.error = new FFTError(FFTError.ErrorType.Transfer_NotReachable);
            Logger.logObject(this, "Could not connect to recipient: " + e.toString());
        }
    }

    /**
     * Percentage of all tracked bytes, e.g. 250 of 1000 gives 25.0; because the division is done
     * in float, a zero total yields NaN or Infinity instead of throwing.
     */
    private float percentComplete(long totalSize) {
        long bytesSent = getSentBytes();
        return ((float)bytesSent / (float)totalSize) * 100;
    }

    /**
     * Always sends in the non-legacy format.
     */
    private void sendIndexedSource(int index, boolean notify) {
        sendSource(config.source.getSource(index), notify, false);
    }

    private void onSendingFinished(SendingConfig config) {
        finished = true;
    }

    /**
     * Records this source's count, then rebuilds the totals across all sources. For example, A
     * (size 1000, 500 sent) and B (size 3000, 1500 sent) give transferred 2000, total 4000, 50
     * percent and fileCount 2.
     */
    private void onSendingProgress(SendingConfig config, ProgressInfo progressInfo) {
        sentBytes.put(config.source, progressInfo.transferredBytes);

        progress.timestamp = Calendar.getInstance().getTimeInMillis();
        progress.elapsedTime = progress.timestamp - progress.startTime;
        progress.transferredBytes = getSentBytes();
        progress.totalBytes = getTotalSize();
        float percent = percentComplete(progress.totalBytes);
        progress.percentage = percent;
        progress.fileCount = sentBytes.size();

        publishProgress(new ProgressInfo[]{progress});
        lastPercent = percent;
    }

    /**
     * Writes the status line and headers only; the caller must start the body with sendSource
     * afterwards, on the same socket.
     */
    private void sendHeader(SendingDataSource source) {
        String headers;
        HttpResponse response = buildResponse();

        if (source.isZipped()) {
            String fileName = source.getFileName(config.context);
            // Slashes in the download name become dashes, e.g. "a/b.zip" becomes "a-b.zip".
            if (fileName.contains("/"))
                fileName = fileName.replaceAll("/", "-");
            response.headers.put("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

        response.headers.put("Content-Encoding", source.getTransferEncoding());
        response.headers.put("Content-Type", source.getMimeType(config.context));
        // A size of -2 switches to chunked transfer with no Content-Length; zip sources then also
        // advertise their full size in Uncompressed-Size.
        if (source.getSize(config.context) != -2) {
            response.headers.put("Content-Length", "" + source.getSize(config.context));
        } else {
            if (source instanceof ZipSendingDataSource)
                response.headers.put("Uncompressed-Size", String.valueOf(((ZipSendingDataSource)source).getTotalSize(config.context)));
            response.headers.put("Transfer-Encoding", "chunked");
        }
        headers = response.toString();

        sendProtocolData(headers);
        Logger.logDebug(this, "Sent header: " + headers);
    }

    /**
     * notify separates real downloads from auxiliary content: only notifying sends publish
     * progress, set finished and set the inherited cancelled field on success. legacyFormat is
     * passed through to the task.
     */
    private void sendSource(SendingDataSource source, final boolean notify, boolean legacyFormat) {
        SendingConfig sendingConfig = new SendingConfig();
        sendingConfig.context = config.context;
        sendingConfig.source = source;
        sendingConfig.destination = socket;
        sendingConfig.legacyFormat = legacyFormat;
        sendingConfig.listener = new SendingListener() {
            @Override
            public void onSuccess(SendingConfig config) {
                currentSender = null;
                if (notify) {
                    onSendingFinished(config);
                    cancelled = true;
                }
            }

            @Override
            public void onError(SendingConfig config, FFTError error) {
                Logger.logObject(this, "Error while sending file: " + error.getType().toString());
                currentSender = null;
                HTTPSender.this.error = error;
            }

            @Override
            public void onProgress(SendingConfig config, ProgressInfo progress) {
                if (notify)
                    onSendingProgress(config, progress);
            }
        };

        // Reset on every send, so elapsed time is measured from the most recently started send.
        progress.startTime = Calendar.getInstance().getTimeInMillis();

        // Zip sources need ZipSendingTask; everything else is streamed by HttpSendingTask.
        if (source instanceof ZipSendingDataSource)
            currentSender = new ZipSendingTask(sendingConfig);
        else
            currentSender = new HttpSendingTask(sendingConfig);
        currentSender.start();
    }

    /**
     * The same text serves as the status text and the body; Content-Length counts bytes in the
     * platform default charset.
     */
    private void sendHtmlResponse(String html) {
        HttpResponse response = buildResponse();
        response.statusText = html;

        response.headers.put("Content-Type", "text/html");
        response.headers.put("Content-Length", "" + html.getBytes().length);
        sendProtocolData(response.toString());
        sendProtocolData(html);
    }

    private void sendIndexedHeader(int index, boolean userAgentHasEmbeddedVideo) {
        SendingDataSource source = config.source.getSource(index);
        // Only the headers use the iOSFixSendingDataSource wrapper; sendIndexedSource streams the
        // unwrapped source.
        sendHeader(userAgentHasEmbeddedVideo ? new iOSFixSendingDataSource(source) : source);
    }

    private void sendProtocolData(String data) {
        // config.context must be an FFTService; a failed cast or write becomes
        // Transfer_ConnectionLost.
        try {
            ((FFTService)config.context).sendToStream(data, output);
        } catch (Exception e) {
            error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
            Logger.logObject(this, "Error when sending protocol data: " + e.toString());
        }
    }

    private void sendZip(boolean legacyFormat) {
        // Wraps the whole source list, and the same instance is used for both headers and body.
        ZipSendingDataSource source = new ZipSendingDataSource(config.source);
        sendHeader(source);
        sendSource(source, true, legacyFormat);
    }

    private void handleRequest() {
        HttpRequest request = readRequest();

        // No headers means nothing usable was read, for example on a closed connection or timeout,
        // so no reply is written.
        if (request.headers.size() == 0) {
            finished = true;
            return;
        }

        Logger.logDebug(this, "Received request: " + request.toString());

        // Only logged; gzip acceptance does not change what is sent.
        if (request.headers.containsKey("Accept-Encoding") && request.headers.get("Accept-Encoding").contains("gzip"))
            Logger.logObject(this, "Supports gzip!");

        boolean isFftApp = false;
        boolean isIos = false;

        if (request.headers.containsKey("User-Agent")) {
            String userAgent = request.headers.get("User-Agent");

            if (userAgent.toLowerCase().contains("samsung"))
                isSamsung = true;

            // Mobile Safari on iOS devices needs special handling
            if (userAgent.toLowerCase().contains("mobile")) {
                // Requires all three of "mobile", "safari" and one of the listed device words.
                if (userAgent.toLowerCase().contains("safari"))
                    if (userAgent.toLowerCase().contains("iphone") || userAgent.toLowerCase().contains("ipad") || userAgent.toLowerCase().contains("ipod"))
                        isIos = true;
            }

            // Only an exact match with the app name counts, and it selects the legacy zip format
            // in sendZip.
            isFftApp = userAgent.equals(config.context.getString(R.string.app_name));
        }

        // Scans for a video MIME type only when isIos is set, stopping at the first match; the
        // result shapes the index page.
        boolean hasVideo = false;
        if (isIos)
            for (int i = 0; i < config.source.getCount(); i++) {
                SendingDataSource source = config.source.getSource(i);
                if (source.getMimeType(config.context) != null && source.getMimeType(config.context).startsWith("video")) {
                    hasVideo = true;
                    break;
                }
            }

        // The order of these checks matters. With exactly one file and isIos unset, any URI other
        // than a web resource or "/zip" returns that file, including "/".
        if (request.method.equals("GET")) {
            if (WebResources.containsResource(request.uri)) {
                SendingDataSource source = WebResources.getResource(request.uri);
                sendHeader(source);
                sendSource(source, false, false);
            } else if (request.uri.equals("/zip")) {
                sendZip(isFftApp);
            } else if (config.source.getCount() == 1 && !isIos) {
                // A single file is sent directly instead of the index page
                sendIndexedHeader(0, false);
                sendIndexedSource(0, true);
                // Set here, after the send has started.
                finished = true;
            } else if (request.uri.equals("/")) {
                IndexSendingDataSource source = new IndexSendingDataSource(config.context, config.source, request.headers.get("User-Agent"), hasVideo);
                GZipSendingDataSource gzipSource = new GZipSendingDataSource(source);
                sendHeader(gzipSource);
                sendSource(gzipSource, false, false);
            } else {
                try {
                    // Strips every slash, so "/3" gives index 3 while "/a/1" gives "a1" and
                    // throws. Any failure here, including from getSource, is answered with a
                    // redirect to the root.
                    int index = Integer.parseInt(request.uri.replace("/", ""));
                    sendIndexedHeader(index, isIos);
                    sendIndexedSource(index, true);
                } catch (Exception e) {
                    Logger.logObject(this, "Error: " + e);

                    if (!socket.isClosed()) {
                        HttpResponse response = buildResponse();
                        response.statusText = "307 TEMPORARY REDIRECT";
                        // Points at the address and port this socket was accepted on, so the
                        // client reloads the index.
                        response.headers.put("Location", "http://" + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + "/");
                        response.headers.put("Content-Type", "text/html");
                        response.headers.put("Content-Length", "" + "307 TEMPORARY REDIRECT".getBytes().length);
                        sendProtocolData(response.toString());
                        sendProtocolData("307 TEMPORARY REDIRECT");
                        Logger.logObject(this, "Sent redirect");
                    }
                }

            }
        } else if (request.method.equals("HEAD")) {
            if (config.source.getCount() == 1) {
                sendIndexedHeader(0, false);
            } else if (request.uri.equals("/")) {
                sendHeader(new IndexSendingDataSource(config.context, config.source, request.headers.get("User-Agent"), hasVideo));
            } else if (request.uri.equals("/generate_204")) {
                IndexSendingDataSource source = new IndexSendingDataSource(config.context, config.source, request.headers.get("User-Agent"), hasVideo);
                sendHeader(source);
                sendSource(source, false, false);
            } else {
                try {
                    int index = Integer.parseInt(request.uri.replace("/", ""));
                    sendIndexedHeader(index, isIos);
                } catch (Exception e) {
                    // A non-numeric path gets a short 404 page.
                    sendHtmlResponse("404 NOT FOUND");
                }
            }
        }
    }

    /**
     * Sums all per-source counts; it returns zero while the map is empty.
     */
    private long getSentBytes() {
        long bytesSent = 0;
        for (long sent: sentBytes.values()) {
            bytesSent += sent;
        }
        return bytesSent;
    }

    private long getTotalSize() {
        long totalSize = 0;
        for (SendingDataSource source: sentBytes.keySet()) {
            // Zip sources contribute getTotalSize rather than getSize.
            totalSize += source instanceof ZipSendingDataSource ?
                    ((ZipSendingDataSource)source).getTotalSize(config.context) :
                    source.getSize(config.context);
        }
        return totalSize;
    }

    private HttpResponse buildResponse() {
        HttpResponse response = new HttpResponse();
        response.headers.put("Server", config.context.getString(R.string.app_name));
        // Each response carries the device name from preferences, read anew on every call.
        response.headers.put("FFT-Name", new AppPreferences(config.context).getString(R.string.pref_key_device_name));
        response.headers.put("Connection", "close");
        return response;
    }

    /**
     * Same parsing as the receiver, but lines without a colon are dropped silently, and every IO
     * error, not only a timeout, marks the connection lost.
     */
    private HttpRequest readRequest() {
        HttpRequest request = new HttpRequest();
        String line;

        try {
            // Decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            while ((line = reader.readLine()) != null) {
                if (line.equals(""))
                    break;

                if (request.getRequestLine() == null)
                    request.parseRequestLine(line);
                else {
                    String parts[] = line.split(":", 2);
                    if (parts.length > 1)
                        request.headers.put(parts[0], parts[1].trim());
                }
            }
        } catch (SocketTimeoutException e) {
            Logger.logObject(this, "Timed out while receiving protocol data");
            error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
        } catch (IOException e) {
            Logger.logObject(this, "Error when receiving protocol data: " + e.toString());
            error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
        }

        return request;
    }

    @Override
    protected FFTError runInBackground(Void... params) {
        // Exactly one request is handled per connection; the socket is closed right after
        // handleRequest returns, whether or not a started send is still running.
        try {
            handleRequest();
        } catch (Exception e) {
            error = new FFTError(FFTError.ErrorType.Transfer_ConnectionLost);
            Logger.logObject(this, "Error while communicating: " + e.toString());
        }

        try {
            // A normal finish just closes; after cancellation the output is shut down first, and
            // errors there are only logged.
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
        // Without a listener the result is dropped; on success the listener receives the shared
        // ProgressInfo, whether or not any notifying send updated it.
        if (result.getType() != FFTError.ErrorType.None) {
            if (config.listener != null) {
                config.listener.onError(this, config, result);
                Logger.logObject(this, "HTTPSendingManager failed");
            }
        } else {
            if (config.listener != null) {
                config.listener.onFinished(this, config, progress);
                Logger.logDebug(this, "HTTPSendingManager succeeded");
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
        onProgress((ProgressInfo[])values);
    }

    @Override
    public void cancelTransfer() {
        if (currentSender != null)
            currentSender.cancel();
    }
}
