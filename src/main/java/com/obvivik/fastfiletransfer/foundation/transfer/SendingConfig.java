package com.obvivik.fastfiletransfer.foundation.transfer;

import android.content.Context;

import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;

public class SendingConfig {
    /**
     * The source of the data to be sent
     */
    public SendingDataSource source;
    /**
     * The connection to write the data to
     */
    public Object destination;
    /**
     * An optional listener to get notified about a successful transfer or errors
     */
    public SendingListener listener;
    public Context context;
    /**
     * When true, ZipSendingTask writes a DataArchiveOutputStream instead of a zip archive; both go
     * through ChunkedOutputStream.
     */
    public boolean legacyFormat = false;
}
