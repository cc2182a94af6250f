/*
 * Sends a Storage Access Framework document, identified by its URI, and reads its content and MIME
 * type through the ContentResolver. The name is fixed at construction: either the document's own
 * name or a slash-led path from an ancestor folder. The name and the URI are the only data carried
 * through a Parcel. Size is looked up again through DocumentFiles on each call.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.provider.DocumentFile;

import com.obvivik.fastfiletransfer.engine.DocumentFiles;

import java.io.InputStream;

public class DocumentFileSendingDataSource extends SendingDataSource implements Parcelable {

    private Uri uri = null;
    private String fileName = null;

    public DocumentFileSendingDataSource(DocumentFile file) {
        uri = file.getUri();
        fileName = file.getName();
    }

    public DocumentFileSendingDataSource(DocumentFile file, DocumentFile parent) {
        uri = file.getUri();
        // build relative file name
        fileName = buildPath(parent, file);
    }

    /**
     * Walks up from the file, prefixing each name, until it reaches parent, and includes parent's
     * own name. For parent Photos and file Photos/2020/a.jpg, the path goes "/a.jpg", then
     * "/2020/a.jpg", then "/Photos/2020/a.jpg", and the loop stops. The do-while always climbs at
     * least once, and parent must be an ancestor of the file.
     */
    private String buildPath(DocumentFile parent, DocumentFile folder) {
        String path = "/" + folder.getName();
        do {
            folder = folder.getParentFile();
            path = "/" + folder.getName() + path;
        } while(!DocumentFiles.isSameFile(folder, parent));
        return path;
    }

    private DocumentFile getDocumentFile(Context context) {
        return DocumentFiles.fromUriString(context, uri.toString());
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getMimeType(Context context) {
        String mimeType = "application/unknown";
        try {
            mimeType = context.getContentResolver().getType(uri);
        } catch(Exception e) {

        }
        return mimeType != null ? mimeType : "application/unknown";
    }

    @Override
    public InputStream openInputStream(Context context) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch(Exception e) {
            return null;
        }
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
        if(fileName == null) {
            // Reached only when the constructed or parcelled name was null. The document is
            // resolved from its URI string.
            fileName = getDocumentFile(context).getName();
        }
        return fileName;
    }

    @Override
    public long getSize(Context context) {
        // Not cached: every call resolves the document and asks for its length.
        return getDocumentFile(context).length();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected DocumentFileSendingDataSource(Parcel in) {
        // Reads in the order writeToParcel writes: uri, then fileName.
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        fileName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(uri);
        dest.writeString(fileName);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<DocumentFileSendingDataSource> CREATOR = new Parcelable.Creator<DocumentFileSendingDataSource>() {
        @Override
        public DocumentFileSendingDataSource createFromParcel(Parcel in) {
            return new DocumentFileSendingDataSource(in);
        }

        @Override
        public DocumentFileSendingDataSource[] newArray(int size) {
            return new DocumentFileSendingDataSource[size];
        }
    };
}
