/*
 * Reads archives laid out as DataArchiveOutputStream writes them. Each entry has a big-endian int
 * name length, the name bytes decoded with the platform charset, a big-endian long size, then that
 * many raw data bytes. A name length of -1 ends the archive. getNextEntry parses one header and
 * sets the byte budget that read then uses up, so an entry's data must be read fully before the
 * next header is asked for.
 */
package com.obvivik.fastfiletransfer.foundation.archive;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataArchiveInputStream extends ArchiveInputStream {

    /**
     * Bytes left in the current entry's data; read returns -1 once this reaches zero.
     */
    private long remaining;

    public DataArchiveInputStream(InputStream input) {
        super(input);
    }

    private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
        // Works in pieces of at most 8 KB, so the buffer grows only as bytes really arrive;
        // readFully throws EOFException if the stream ends early.
        final byte[] chunk = new byte[Math.min(length, 8192)];
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
        int left = length;
        while (left > 0) {
            final int n = Math.min(left, chunk.length);
            dis.readFully(chunk, 0, n);
            bos.write(chunk, 0, n);
            left -= n;
        }
        return bos.toByteArray();
    }

    @Override
    public ArchiveEntry getNextEntry() throws IOException {
        ArchiveEntry e = null;

        // DataInputStream keeps no read-ahead, so wrapping input anew on each call loses no bytes.
        final DataInputStream dis = new DataInputStream(input);

        final int nameLength = dis.readInt();
        if (nameLength == -1)
            e = null;
        else {
            if (nameLength < 0)
                throw new IOException("Invalid entry name length: " + nameLength);
            final byte[] nb = readBytes(dis, nameLength);
            final String name = new String(nb);
            final Long size = dis.readLong();
            if (size < 0)
                throw new IOException("Invalid entry size: " + size);
            remaining = size;
            e = new ArchiveEntry(name, size);
        }
        return e;
    }

    @Override
    public int read() throws IOException {
        final byte[] b = new byte[1];
        final int n = read(b, 0, 1);
        return (n == -1) ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length)
            throws IOException {
        int read = 0;
        if (remaining == 0)
            read = -1;
        else {
            // Caps the request at what the entry has left, e.g. remaining 100 and length 8192
            // reads at most 100, so the next header is not taken as data.
            final int finalLength = (int) Math.min(remaining, length);
            read = input.read(buffer, offset, finalLength);
            remaining -= read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
