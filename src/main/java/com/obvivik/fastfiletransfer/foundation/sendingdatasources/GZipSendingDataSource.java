/*
 * Wraps another source, serves its stream through GzipInputStream and labels the transfer encoding
 * gzip. URI, MIME type, name and zip flag pass straight through to the wrapped source. Size
 * describes the wrapped stream; it is found by reading that stream once and then cached.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvivik.fastfiletransfer.foundation.archive.GzipInputStream;

import java.io.IOException;
import java.io.InputStream;

public class GZipSendingDataSource extends SendingDataSource {

    private SendingDataSource source;

    public GZipSendingDataSource(SendingDataSource source) {
        this.source = source;
    }

    @Override
    public Uri getUri() {
        return source.getUri();
    }

    @Override
    public String getMimeType(Context context) {
        return source.getMimeType(context);
    }

    @Override
    public InputStream openInputStream(Context context) {
        try {
            // Any exception while opening or wrapping the stream yields null.
            return new GzipInputStream(source.openInputStream(context));
        } catch(Exception e) {
            return null;
        }
    }

    @Override
    public boolean isZipped() {
        return source.isZipped();
    }

    @Override
    public String getTransferEncoding() {
        return "gzip";
    }

    @Override
    public String getFileName(Context context) {
        return source.getFileName(context);
    }

    /**
     * -1 means the size has not been measured yet.
     */
    private long size = -1;

    // size of the compressed stream, computed once by reading it completely
    private long computeSize(Context context) {
        if (size < 0) {
            try (InputStream input = openInputStream(context)) {
                int read;
                byte[] buffer = new byte[8096];
                size = 0;
                // read() returns -1 at end of stream, and a zero-length read keeps the loop going.
                // Reads of 8096 and then 1000 bytes give 9096.
                while ((read = input.read(buffer)) >= 0) {
                    size += read;
                }
            } catch (Exception e) {
                // A failure caches 0, so later calls do not retry.
                size = 0;
            }
        }
        return size;
    }

    @Override
    public long getSize(Context context) {
        return computeSize(context);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected GZipSendingDataSource(Parcel in) {
        // writeValue records the wrapped source's class, so a parcelable subclass is restored as
        // its own type.
        source = (SendingDataSource) in.readValue(SendingDataSource.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(source);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<GZipSendingDataSource> CREATOR = new Parcelable.Creator<GZipSendingDataSource>() {
        @Override
        public GZipSendingDataSource createFromParcel(Parcel in) {
            return new GZipSendingDataSource(in);
        }

        @Override
        public GZipSendingDataSource[] newArray(int size) {
            return new GZipSendingDataSource[size];
        }
    };
}
