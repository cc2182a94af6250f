/*
 * Holds an HTTP request line and headers in public fields; parseRequestLine fills method, URI and
 * version from one line, and toString rebuilds the request text.
 */
package com.obvivik.fastfiletransfer.foundation.http2;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    public final Map<String, String> headers = new HashMap<String, String>();
    public String method, uri, version;


    public String getRequestLine() {
        return (method == null) ? null : (method + " " + uri + " " + version);
    }

    public void parseRequestLine(String line) {
        // Splits on single spaces, e.g. "GET /a HTTP/1.1" gives three parts; a missing part leaves
        // the earlier field value unchanged.
        String[] parts = line.split(" ");
        if (parts.length >= 1)
            method = parts[0];
        if (parts.length >= 2)
            uri = parts[1];
        if (parts.length >= 3)
            version = parts[2];
    }

    @Override
    public String toString() {
        String result = getRequestLine() + "\r\n";
        StringBuilder sb = new StringBuilder();
        for (String key : headers.keySet()) {
            if (sb.length() > 0)
                sb.append("\r\n");
            sb.append(key + ":" + headers.get(key));
        }
        return result + sb.toString();
    }
}
