/*
 * Base output stream over a wrapped sink, which subclasses write through the protected field, that
 * starts each new archive entry through putEntry.
 */
package com.obvivik.fastfiletransfer.foundation.archive;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ArchiveOutputStream extends OutputStream {

    protected OutputStream out;

    public ArchiveOutputStream(OutputStream out) {
        this.out = out;
    }

    public abstract void putEntry(ArchiveEntry entry) throws IOException;
}
