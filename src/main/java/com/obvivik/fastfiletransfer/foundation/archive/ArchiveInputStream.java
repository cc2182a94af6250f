/*
 * Base input stream over a wrapped source, which subclasses read through the protected field, that
 * also yields successive archive entries.
 */
package com.obvivik.fastfiletransfer.foundation.archive;

import java.io.IOException;
import java.io.InputStream;

public abstract class ArchiveInputStream extends InputStream {
    protected InputStream input;

    public ArchiveInputStream(InputStream input) {
        this.input = input;
    }

    public abstract ArchiveEntry getNextEntry() throws IOException;
}
