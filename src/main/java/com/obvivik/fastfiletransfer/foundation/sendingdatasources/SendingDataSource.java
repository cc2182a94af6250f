/*
 * Abstract base for anything the app can serve. Each subclass reports a URI, MIME type, input
 * stream, file name, size and zip and encoding flags. This class adds a factory from a Uri, a
 * readability check built from those getters, and equality by URI. All implementations are
 * Parcelable, so they can be written to and read from a Parcel.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class SendingDataSource implements Parcelable {

    /**
     * A null URI gives null. The content scheme gives a content-provider source, and any other
     * scheme uses the URI path as a File.
     */
    public static SendingDataSource fromUri(Context ctx, Uri uri) {

        if (uri == null)
            return null;

        return uri.getScheme().equals("content")
                ? new ContentProviderSendingDataSource(uri)
                : new FileSendingDataSource(new File(uri.getPath()));
    }

    public abstract Uri getUri();

    public abstract String getMimeType(Context ctx);

    public abstract InputStream openInputStream(Context ctx);

    public abstract boolean isZipped();

    public abstract String getTransferEncoding();

    public abstract String getFileName(Context ctx);

    public abstract long getSize(Context ctx);

    public boolean isReadable(Context ctx) {
        // A size of -2 means "unknown size", as returned by the zip source. Such a source passes
        // without a stream and without a positive size. The stream is opened only to test it.
        InputStream stream = openInputStream(ctx);
        try { if (stream != null) stream.close(); } catch (IOException e) { }
        // For the zip source, which has no stream and size -2, only a null type or a null name
        // makes this fail. A file source of size 0 fails even when its stream opens.
        if (getMimeType(ctx) == null
                || (stream == null && getSize(ctx) != -2)
                || getFileName(ctx) == null
                || (getSize(ctx) <= 0 && getSize(ctx) != -2)) {

            Logger.logObject(this, "Could not read data source: " + getUri().toString());

            if (getMimeType(ctx) == null) Logger.logObject(this, "Could not get type");
            if (getFileName(ctx) == null) Logger.logObject(this, "Could not get file name");
            // Only a size of exactly 0 gets its own message. A negative size other than -2 still
            // fails the check, with only the general message.
            if (getSize(ctx) == 0) Logger.logObject(this, "Could not get file size");

            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {

        // Two sources are equal when their URIs are equal, whatever their subclasses.
        if (other == null || !(other instanceof SendingDataSource))
            return false;

        return ((SendingDataSource) other).getUri().equals(this.getUri());
    }
}
