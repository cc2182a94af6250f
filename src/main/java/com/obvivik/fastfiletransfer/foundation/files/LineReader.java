package com.obvivik.fastfiletransfer.foundation.files;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text lines from a raw stream without buffering ahead.
 */
public class LineReader {
    private final StringBuilder buffer = new StringBuilder();
    private final InputStream stream;
    private final byte[] singleByte = new byte[1];

    public LineReader(InputStream s) {
        this.stream = s;
    }

    public String readLine() throws IOException {
        String current;

        //Slightly ugly way to reset buffer
        if(buffer.length() > 0)
            buffer.delete(0, buffer.length());

        // Reads one byte at a time so no bytes after the newline are taken from the stream.
        while ((stream.read(singleByte)) != -1) {
            // Each byte is kept as one char; the line is decoded as UTF-8 once it is complete.
            current = new String(singleByte, "ISO-8859-1");
            if (current.equals("\n") || current.equals("\r\n")) {
                if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '\r')
                    buffer.deleteCharAt(buffer.length() - 1);
                return new String(buffer.toString().getBytes("ISO-8859-1"), "UTF-8");
            }
            buffer.append(current);
        }
        // End of stream gives null, even if bytes were read since the last newline.
        return null;
    }
}
