/*
 * Wraps another source and forwards everything to it, except for video. A MIME type starting with
 * "video" is reported as application/zip, and the file name gets a fake-zip-rename-to-...
 * extension. The bytes, size, URI and zip flag stay those of the wrapped source. Only the wrapped
 * source is parceled.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.obvivik.fastfiletransfer.foundation.files.FileUtils;

import java.io.InputStream;

/**
 * Wraps another source and serves videos as application/zip under a
 * "fake-zip-rename-to-..." file name.
 */

public class iOSFixSendingDataSource extends SendingDataSource {

    /**
     * The delegate. It is not final because the Parcel constructor assigns it.
     */
    private SendingDataSource wrapped;

    public iOSFixSendingDataSource(SendingDataSource wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public Uri getUri() {
        // Sharing the wrapped URI makes a wrapper equal, under SendingDataSource.equals, to the
        // source it wraps.
        return wrapped.getUri();
    }

    @Override
    public String getMimeType(Context ctx) {

        String mime = wrapped.getMimeType(ctx);

        // Any type starting with "video" is matched, for example video/mp4 or video/quicktime.
        if (mime.startsWith("video"))
            mime = "application/zip";

        return mime;
    }

    @Override
    public InputStream openInputStream(Context ctx) {
        return wrapped.openInputStream(ctx);
    }

    @Override
    public boolean isZipped() {
        return wrapped.isZipped();
    }

    @Override
    public String getTransferEncoding() {
        // Always identity, whatever the wrapped source reports.
        return "identity";
    }

    @Override
    public String getFileName(Context ctx) {

        // Reads the wrapped type, not this class's own. getMimeType here would already have turned
        // video into application/zip, and the test below would never match.
        String mime = wrapped.getMimeType(ctx);
        String name = wrapped.getFileName(ctx);

        if (mime.startsWith("video")) {
            // If getExtension gives "mp4" and removeExtension gives "clip" for "clip.mp4", the
            // name becomes clip.fake-zip-rename-to-mp4.zip.
            String ex = "fake-zip-rename-to-" + FileUtils.getExtension(name) + ".zip";
            name = FileUtils.removeExtension(name) + "." + ex;
        }

        return name;
    }

    @Override
    public long getSize(Context ctx) {
        return wrapped.getSize(ctx);
    }

    public static final Creator<iOSFixSendingDataSource> CREATOR = new Creator() {
        @Override
        public iOSFixSendingDataSource createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        @Override
        public iOSFixSendingDataSource[] newArray(int size) {
            return createArray(size);
        }

        private iOSFixSendingDataSource parseParcel(Parcel in) {
            return new iOSFixSendingDataSource(in);
        }

        private iOSFixSendingDataSource[] createArray(int size) {
            return new iOSFixSendingDataSource[size];
        }
    };

    protected iOSFixSendingDataSource(Parcel in) {
        // readValue pairs with writeValue, which records the value's type, so the wrapped source
        // is rebuilt as its own concrete subclass.
        wrapped = (SendingDataSource) in.readValue(SendingDataSource.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(wrapped);
    }
}
