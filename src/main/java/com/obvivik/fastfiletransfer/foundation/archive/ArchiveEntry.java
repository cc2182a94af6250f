/*
 * Holds an archive entry's name and size in bytes, fixed at construction and read by the archive
 * streams.
 */
package com.obvivik.fastfiletransfer.foundation.archive;

public class ArchiveEntry {

    private String name;
    private long size;

    public ArchiveEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
