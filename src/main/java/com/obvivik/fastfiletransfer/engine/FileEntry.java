/*
 * Plain mutable holder for a name, path, MIME type and count, with no validation, so any field may
 * be null or unset.
 */
package com.obvivik.fastfiletransfer.engine;

public class FileEntry {

    private String name;
    private String path;
    private String mimeType;
    /**
     * Stays 0 until setCount is called.
     */
    private int count;

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getCount() {
        return count;
    }
}
