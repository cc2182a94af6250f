/*
 * Holds an HTTP response status line and headers, defaulting to HTTP/1.1 and 200 OK; toString
 * emits the status line, CRLF, then name: value lines separated by CRLF.
 */
package com.obvivik.fastfiletransfer.foundation.http2;

import java.util.HashMap;
import java.util.Map;

public class HttpResponse {
    public final Map<String, String> headers = new HashMap<String, String>();
    public String version, statusText;

    public HttpResponse() {
        // defaults
        this.version = "HTTP/1.1";
        this.statusText = "200 OK";
    }

    public void reset() {
        // Clears both fields, so getStatusLine returns null until a status line is parsed again.
        version = null;
        statusText = null;
    }

    public void parseStatusLine(String line) {
        if (line.contains(" ")) {
            this.version = line.split(" ")[0];
            // Only the second space-separated token is kept, e.g. "HTTP/1.1 404 Not Found" leaves
            // statusText as "404".
            this.statusText = line.split(" ")[1];
        }
    }

    public String getStatusLine() {
        return ((statusText != null) ? (version + " " + statusText) : null);
    }

    @Override
    public String toString() {
        String result = getStatusLine() + "\r\n";
        StringBuilder sb = new StringBuilder();
        for (String key : headers.keySet()) {
            if (sb.length() > 0)
                sb.append("\r\n");
            sb.append(key + ": " + headers.get(key));
        }
        return result + sb.toString();
    }
}
