/*
 * Writes data in HTTP chunked transfer coding. Each non-empty write becomes one chunk: the hex
 * length, CRLF, the bytes and CRLF. close appends the zero-size last chunk and closes the wrapped
 * stream. Nothing is buffered, so chunk sizes follow the caller's write sizes, and a single-byte
 * write makes a chunk of size 1.
 */
package com.obvivik.fastfiletransfer.foundation.archive;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends OutputStream {

    private static final byte[] CRLF = "\r\n".getBytes();
    private OutputStream out = null;

    public ChunkedOutputStream(OutputStream out) {
        this.out = out;
    }

    private void writeChunkSize(int chunkSize) throws IOException {
        // Lower-case hex without padding, e.g. a 300-byte write gives "12c".
        final byte[] data = Integer.toHexString(chunkSize).getBytes();
        out.write(data, 0, data.length);
    }

    @Override
    public void close() throws IOException {
        writeChunkSize(0);
        out.write(CRLF, 0, CRLF.length);
        // Write an extra CRLF to terminate the chunked body
        out.write(CRLF, 0, CRLF.length);
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void write(int data) throws IOException {
        final byte[] buf = {(byte) data};

        write(buf, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int length)
            throws IOException {
        // Chunked-Body   = chunk-size CRLF
        // chunked data
        // CRLF
        if (length != 0) {
            // Zero-length writes are skipped because a size-0 chunk would mark the end of the body
            // for the reader.
            writeChunkSize(length);
            out.write(CRLF, 0, CRLF.length);
            out.write(data, offset, length);
            out.write(CRLF, 0, CRLF.length);
        }

    }
}
