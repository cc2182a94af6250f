/*
 * Serves a file bundled in the app's assets as a transfer source, with identity encoding and no
 * zipping. The one asset path string is the URI path, the reported file name and the key for every
 * asset open.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetSendingDataSource extends SendingDataSource {

    private String assetPath;

    public AssetSendingDataSource(String path) {
        this.assetPath = path;
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(new File(assetPath));
    }

    @Override
    public String getMimeType(Context context) {
        // The MIME type is chosen by suffix alone, so "style.css" gives text/css. endsWith checks
        // for no dot, so any path ending in these letters matches.
        if(assetPath.endsWith("css")) {
            return "text/css";
        }
        else if(assetPath.endsWith("js")) {
            return "text/javascript";
        }
        else if(assetPath.endsWith("html") || assetPath.endsWith("htm")) {
            return "text/html";
        }
        else {
            return "application/unknown";
        }
    }

    @Override
    public InputStream openInputStream(Context context) {
        try {
            // Returns null if the asset cannot be opened, so callers must check before reading.
            return context.getAssets().open(assetPath);
        } catch(IOException e) {
            return null;
        }
    }

    @Override
    public boolean isZipped() {
        return false;
    }

    @Override
    public String getTransferEncoding() {
        return "identity";
    }

    @Override
    public String getFileName(Context context) {
        return assetPath;
    }

    @Override
    public long getSize(Context context) {
        // Opens a fresh stream only to ask available(), and try-with-resources closes it. An
        // IOException yields 0.
        try (InputStream stream = context.getAssets().open(assetPath)) {
            return stream.available();
        } catch(IOException e) {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

}
