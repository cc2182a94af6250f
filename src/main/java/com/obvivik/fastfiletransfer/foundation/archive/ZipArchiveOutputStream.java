/*
 * Writes entries into a ZIP archive through ZipOutputStream, using only each entry's name; the
 * declared size is not passed on. putEntry first closes any open entry, so bytes written between
 * two putEntry calls go to the earlier entry.
 */
package com.obvivik.fastfiletransfer.foundation.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiveOutputStream extends ArchiveOutputStream {

    private ZipOutputStream zip;
    private ZipEntry currentEntry;

    public ZipArchiveOutputStream(OutputStream out) {
        super(out);

        // zip wraps out, so archive data must go through zip; bytes written to out directly would
        // land outside the ZIP structure.
        zip = new ZipOutputStream(out);
    }

    @Override
    public void putEntry(ArchiveEntry entry) throws IOException {
        if (currentEntry != null)
            zip.closeEntry();
        currentEntry = new ZipEntry(entry.getName());
        zip.putNextEntry(currentEntry);
    }

    @Override
    public void close() throws IOException {
        if (currentEntry != null) {
            zip.closeEntry();
            // Cleared so currentEntry does not still point at an entry that was already closed.
            currentEntry = null;
        }
        zip.close();
        super.close();
    }

    @Override
    public void flush() throws IOException {
        zip.flush();
        super.flush();
    }

    @Override
    public void write(int oneByte) throws IOException {
        zip.write(oneByte);
    }

    @Override
    public void write(byte[] buffer, int offset, int count)
            throws IOException {
        zip.write(buffer, offset, count);
    }

}
