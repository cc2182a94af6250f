/*
 * Keeps header name-value pairs in a HashMap, one value per name, and renders them as name:value
 * lines joined by newlines in hash order.
 */
package com.obvivik.fastfiletransfer.foundation.http2;

import java.util.HashMap;
import java.util.Map;

public class HeaderMap {
    public final Map<String, String> headers = new HashMap<String, String>();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String key : headers.keySet()) {
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(key + ":" + headers.get(key));
        }
        return "" + sb.toString();
    }
}
