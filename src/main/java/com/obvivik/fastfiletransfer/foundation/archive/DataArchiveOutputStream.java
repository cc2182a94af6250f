/*
 * Writes each entry header as a big-endian int byte length of the name, the name bytes in the
 * platform charset and a big-endian long size. The entry's data passes straight through the write
 * methods, and close adds -1 as the end marker.
 */
package com.obvivik.fastfiletransfer.foundation.archive;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataArchiveOutputStream extends ArchiveOutputStream {

    public DataArchiveOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void putEntry(ArchiveEntry entry) throws IOException {
        final DataOutputStream dos = new DataOutputStream(out);
        // Name is txt
        dos.writeInt(entry.getName().getBytes().length);
        // The caller must write exactly getSize bytes after this header, since the reader counts
        // them to find the next header.
        dos.write(entry.getName().getBytes());
        // Size is Long
        dos.writeLong(entry.getSize());
    }

    @Override
    public void close() throws IOException {
        final DataOutputStream dos = new DataOutputStream(out);
        // Write end marker: "no entry" (nameLength = -1)
        dos.writeInt(-1);
        // Close output stream
        out.close();
        super.close();
    }

    @Override
    public void write(int data) throws IOException {
        out.write(data);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
    }

}
