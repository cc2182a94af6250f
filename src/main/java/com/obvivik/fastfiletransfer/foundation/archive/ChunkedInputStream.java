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
     * Reads, byte by byte, the first non-empty line ended by CRLF (at most 10 bytes) and parses it
     * as hex, so no byte of the chunk data is taken. The last chunk (size 0) and the end of the
     * stream give -1.
     */
    private int readChunkSize() throws IOException {
        // The chunk size line is looked up in a block of 10 bytes
        final byte[] buf = new byte[10];
        int read = 0;
        int result = 0;
        int crlfMatchPos = 0;
        int chunkSizeNumberStart = 0;


        for (int i = 0; i < buf.length; i++) {
            // EOF before the size line
            if ((read = source.read()) == -1)
                return -1;
            final byte b = buf[i] = (byte) read;

            if (b == CRLF[crlfMatchPos])
                crlfMatchPos++;
            else
                crlfMatchPos = 0;

            if (crlfMatchPos == CRLF.length) {
                final int lineLen = i - chunkSizeNumberStart + 1;
                if (lineLen > CRLF.length) {
                    // found a chunk size line
                    final String line = new String(buf, chunkSizeNumberStart, lineLen - CRLF.length);
                    result = Integer.parseInt(line, 16);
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
        return result == 0 ? -1 : result;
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
