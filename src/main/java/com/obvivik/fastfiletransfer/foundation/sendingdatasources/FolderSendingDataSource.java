/*
 * Represents a folder as a named node holding a list of child sources, which can themselves be
 * folders, so a whole tree is sent as one item. It has no byte stream of its own. Its size is the
 * sum of its children's sizes, and the children list is returned and parcelled as it is.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;
import java.util.List;

public class FolderSendingDataSource extends SendingDataSource {

    private String name;
    private List<SendingDataSource> children;
    private Uri uri;

    public FolderSendingDataSource(Uri uri, String name, List<SendingDataSource> children) {
        this.name = name;
        this.children = children;
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getMimeType(Context context) {
        // "folder" is a marker string, not a registered MIME type.
        return "folder";
    }

    @Override
    public InputStream openInputStream(Context context) {
        // A folder has no content of its own; its data lives in the children.
        return null;
    }

    @Override
    public boolean isZipped() {
        return true;
    }

    @Override
    public String getTransferEncoding() {
        return "identity";
    }

    @Override
    public String getFileName(Context context) {
        return name;
    }

    @Override
    public long getSize(Context context) {
        long size = 0;
        // Recurses through nested folders, so every child's size is computed on each call.
        // Children of 10 and 20 bytes plus a subfolder holding 5 bytes give 35.
        for (SendingDataSource child : children) {
            size += child.getSize(context);
        }
        return size;
    }

    /**
     * Returns the live list held in the field.
     */
    public List<SendingDataSource> getChildren() { return children; }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    protected FolderSendingDataSource(Parcel in) {
        // Reads name, then children, then uri, in the order writeToParcel writes them; each child
        // must be Parcelable for writeList to store it.
        name = in.readString();
        children = in.readArrayList(SendingDataSource.class.getClassLoader());
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // writeList stores each child together with its class, and the constructor reads the
        // children back in the same order.
        dest.writeList(children);
        dest.writeParcelable(uri, flags);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FolderSendingDataSource> CREATOR = new Parcelable.Creator<FolderSendingDataSource>() {
        @Override
        public FolderSendingDataSource createFromParcel(Parcel in) {
            return new FolderSendingDataSource(in);
        }

        @Override
        public FolderSendingDataSource[] newArray(int size) {
            return new FolderSendingDataSource[size];
        }
    };
}
