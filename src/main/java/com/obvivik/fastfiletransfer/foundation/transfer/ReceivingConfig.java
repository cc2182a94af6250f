package com.obvivik.fastfiletransfer.foundation.transfer;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.util.ArrayList;

/**
 * The caller sets connection, path, listener, context and totalSize. MultipartReceivingTask casts
 * connection to Socket and unboxes totalSize, and appends to files and fileNames in the same
 * order.
 */
public class ReceivingConfig {
    /**
     * Connection that the receiver can use to receive data
     */
    public Object connection;
    /**
     * The storage location where the transferred files are to be stored.
     */
    public String path;
    /**
     * The listener to be notified about progress and success / failure
     */
    public ReceivingListener listener;
    /**
     * The context which can be used to get access to the content resolver if necessary
     */
    public Context context;
    /**
     * The total size of all files.
     */
    public Long totalSize;
    /**
     * This array is filled with the names of the files that have been received.
     */
    public ArrayList<String> fileNames = new ArrayList<>();
    /**
     * This array is filled with the sizes of the files that have been received.
     */
    public ArrayList<Long> fileSizes = new ArrayList<>();
    /**
     * This array is filled with the files that have been received.
     */
    public ArrayList<DocumentFile> files = new ArrayList<>();
    /**
     * This array contains references to directories that have been created while receiving.
     */
    public ArrayList<DocumentFile> directories = new ArrayList<>();
}
