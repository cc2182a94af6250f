/*
 * Wraps a content or file URI as a transfer source. Name, MIME type and size are resolved through
 * the ContentResolver, through DocumentFile, or through a query of the MediaStore data column.
 * Name and size are cached in fields after a successful lookup and are parcelled with the URI, so
 * a rebuilt instance can skip the lookup. Contact vCard URIs are handled apart: the name comes
 * from the display-name column, and the size is found by reading the whole stream.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;

import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class ContentProviderSendingDataSource extends SendingDataSource implements Parcelable {

    private final Uri uri;
    private String fileName = null;
    private long fileSize = 0;

    public ContentProviderSendingDataSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * URIs with the file scheme go through a File, so DocumentFile can report name and length for
     * plain paths. Every other scheme is treated as a single document.
     */
    private DocumentFile getDocumentFile(Context context) {
        if(uri.getScheme().equals("file")) {
            return DocumentFile.fromFile(new File(uri.getPath()));
        } else {
            return DocumentFile.fromSingleUri(context, uri);
        }
    }

    /**
     * Counts bytes by reading the entire stream into memory in 1024-byte chunks. For a
     * ByteArrayInputStream, available() already gives the remaining length, so one read is enough.
     * Any failure, including a null stream, lands in the catch and yields 0.
     */
    private long readStreamSize(Context context) {
        try (InputStream stream = openInputStream(context)) {
            byte[] bytes;
            if(!(stream instanceof ByteArrayInputStream)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                while ((len = stream.read(buffer, 0, bufferSize)) != -1) {
                    output.write(buffer, 0, len);
                }
                bytes = output.toByteArray();
            } else {
                int size = stream.available();
                bytes = new byte[size];
                stream.read(bytes, 0, size);
            }
            return bytes.length;
        } catch(Exception e) {

        }
        return 0;
    }

    @Override
    public String getMimeType(Context context) {
        String mimeType = "application/unknown";
        try {
            // getType can return null for an unknown type or throw for an unreachable provider.
            // Both cases fall back to application/unknown.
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
        // A null fileName means the name has not been resolved yet. A name restored from a Parcel
        // skips the lookup.
        if (fileName == null) {
            try {
                // Contact vCard exports take their name from the DISPLAY_NAME column of the first
                // row.
                if(uri.getHost().contains("contacts") && uri.toString().contains("/as_vcard")) {
                    Cursor c = context.getContentResolver().query(uri, null, null, null, null);
                    if (c.moveToFirst()) {
                        fileName = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    }
                    c.close();
                } else {
                    DocumentFile file = getDocumentFile(context);
                    if(file != null) {
                        // This branch returns the DocumentFile's name directly and does not store
                        // it in fileName, so the name is looked up again on each call.
                        return file.getName();
                    } else {
                        // Reads the data path from the first row and keeps only its last segment,
                        // so "/storage/x/IMG_1.jpg" becomes "IMG_1.jpg".
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            String filePath = cursor.getString(columnIndex);
                            fileName = new File(filePath).getName();
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a null cursor or a missing column, is logged and leaves
                // fileName null.
                Logger.logException(this, "Could not get file name of content uri", e);
            }
        }
        return fileName;
    }

    @Override
    public long getSize(Context context) {
        // 0 also serves as the "not computed" marker, so an empty source is looked up again on
        // every call.
        if(fileSize == 0) {
            try {
                if(uri.getHost().contains("contacts") && uri.toString().contains("/as_vcard")) {
                    // The vCard size is measured by reading the generated stream in full.
                    fileSize = readStreamSize(context);
                } else {
                    DocumentFile file = getDocumentFile(context);
                    if(file != null) {
                        // Returned without caching, as in the name branch.
                        return file.length();
                    } else {
                        // Queries all columns but reads only the data path, then takes the length
                        // of the file at that path.
                        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            String filePath = cursor.getString(columnIndex);
                            fileSize = new File(filePath).length();
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Logger.logException(this, "Could not get size of content uri", e);
            }
        }
        return fileSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ContentProviderSendingDataSource(Parcel in) {
        // Fields are read in the order writeToParcel writes them: uri, fileName, fileSize.
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        fileName = in.readString();
        fileSize = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(uri);
        dest.writeString(fileName);
        dest.writeLong(fileSize);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ContentProviderSendingDataSource> CREATOR = new Parcelable.Creator<ContentProviderSendingDataSource>() {
        @Override
        public ContentProviderSendingDataSource createFromParcel(Parcel in) {
            return new ContentProviderSendingDataSource(in);
        }

        @Override
        public ContentProviderSendingDataSource[] newArray(int size) {
            return new ContentProviderSendingDataSource[size];
        }
    };
}
