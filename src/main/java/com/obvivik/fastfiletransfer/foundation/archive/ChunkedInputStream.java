package com.obvivik.fastfiletransfer.foundation.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an HTTP chunked-encoded body, as written by ChunkedOutputStream.
 */
public class ChunkedInputStream extends InputStream {

    private static final byte[] CRLF = "\r\n".getBytes();
    private InputStream source = null;
    private int remaining = 0;
    private byte[] buffer = null;
    private int bufferPos = 0;

    public ChunkedInputStream(InputStream in) {
        source = in;
    }

    /**
     * Fills a fixed 10-byte block and parses, as hex, the first non-empty line ended by CRLF.
     * Bytes after that CRLF go to the read-ahead buffer and are counted against the chunk size.
     * Returns 0 if the stream ends before 10 bytes arrive.
     */
    private int readChunkSize() throws IOException {
        // The chunk size line is looked up in a block of 10 bytes
        final byte[] buf = new byte[10];
        int read = 0, len = 0;
        int result = 0;
        int crlfMatchPos = 0;
        int chunkSizeNumberStart = 0;


        while (len < buf.length) {
            // EOF before the block is full
            if ((read = source.read(buf, len, buf.length - len)) == -1)
                return result;
            len += read;
        }

        for (int i = 0; i < buf.length; i++) {
            final byte b = buf[i];

            if (b == CRLF[crlfMatchPos])
                crlfMatchPos++;
            else
                crlfMatchPos = 0;

            if (crlfMatchPos == CRLF.length) {
                final int lineLen = i - chunkSizeNumberStart + 1;
                if (lineLen > CRLF.length) {
                    // found a chunk size line
                    final String line = new String(buf, chunkSizeNumberStart, lineLen - CRLF.length);
                    // Example: block "1a\r\n" plus 6 data bytes. The CRLF ends at index 3, so the
                    // result is 0x1a - 6 = 20 bytes still to read from source.
                    result = Integer.parseInt(line, 16) - (buf.length - (i + 1));
                    // read data into read-ahead buffer
                    if (i < buf.length - 1) {
                        buffer = buf;
                        remaining -= i;
                        bufferPos = i + 1;
                    }
                    break;
                } else {
                    // A CRLF with nothing before it ends the previous chunk's data, so the size
                    // line starts after it.
                    chunkSizeNumberStart = i + 1;
                    crlfMatchPos = 0;
                    continue;
                }
            }
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public int read() throws IOException {
        final byte[] b = new byte[1];
        final int n = read(b, 0, 1);
        return (n == -1) ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Skip to begin of current chunk
        if (remaining < 1)
            remaining = readChunkSize();

        // A negative count ends the stream.
        if (remaining < 0)
            return -1;

        // Read-ahead bytes from the size block are served first, at most length per call.
        if (this.buffer != null) {
            int n = Math.min(length, this.buffer.length - bufferPos);
            System.arraycopy(this.buffer, bufferPos, buffer, offset, n);
            bufferPos += n;
            if (bufferPos == this.buffer.length) {
                // Throw away read-ahead buffer
                this.buffer = null;
                bufferPos = 0;
            }
            return n;
        } else {
            // Maximum read is what remains of the chunk
            int n = Math.min(length, remaining);

            // Read data from source stream
            if (n > 0) {
                n = source.read(buffer, offset, n);

                remaining -= n;
                return n;
            }
            return n;
        }
    }
}
