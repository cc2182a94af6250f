/*
 * Sends a file on the local file system and reads it with a FileInputStream. Name, MIME type and
 * size are derived from the File lazily and cached in fields. All three are parcelled with the
 * path, so a rebuilt instance reuses any values already computed.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class FileSendingDataSource extends SendingDataSource {

    private String fileName;
    private String mimeType;
    private File file;
    /**
     * -1 marks that the size has not been read, since 0 is a valid length.
     */
    private long fileSize = -1;

    public FileSendingDataSource(File file) {
        this.file = file;
    }

    /**
     * Builds a relative name by removing the root folder's parent path: for root /sdcard/Music and
     * file /sdcard/Music/a/b.mp3, the name is "/Music/a/b.mp3". Pattern.quote makes the path match
     * literally rather than as a regex.
     */
    public FileSendingDataSource(File file, File rootFolder) {
        this.file = file;

        // build relative file name
        this.fileName = file.getAbsolutePath().replaceFirst(Pattern.quote(rootFolder.getParent()),"");
    }

    @Override
    public Uri getUri() {
        return Uri.parse(file.getPath());
    }

    @Override
    public String getMimeType(Context context) {
        if(mimeType == null) {
            // The extension is the text after the last dot, so "a.tar.gz" gives "gz". A name with
            // no dot, or an extension the map does not know, gives application/unknown.
            int lastDot = file.getName().lastIndexOf(".");
            if(lastDot == -1) {
                mimeType = "application/unknown";
            } else {
                String extension = file.getName().substring(lastDot + 1, file.getName().length());
                String guessedMimeType = null;
                try {
                    guessedMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                } catch (Exception e) {
                    Logger.logObject(this, "Could not get mime");
                }
                mimeType = guessedMimeType != null ? guessedMimeType : "application/unknown";
            }
        }
        return mimeType;
    }

    @Override
    public InputStream openInputStream(Context context) {
        FileInputStream stream = null;
        try {
            // A missing or unreadable file yields null instead of an exception.
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
        }
        return stream;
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
            fileName = file.getName();
        }
        return fileName;
    }

    @Override
    public long getSize(Context context) {
        if(fileSize == -1) {
            try {
                // File.length() returns 0 for a missing file, and that 0 is then cached.
                fileSize = file.length();
            } catch (Exception e) {
            }
        }
        return fileSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected FileSendingDataSource(Parcel in) {
        // Reads in the order writeToParcel writes, with the file path last.
        fileName = in.readString();
        mimeType = in.readString();
        fileSize = in.readLong();
        file = new File(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(mimeType);
        dest.writeLong(fileSize);
        dest.writeString(file.getPath());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<FileSendingDataSource> CREATOR = new Parcelable.Creator<FileSendingDataSource>() {
        @Override
        public FileSendingDataSource createFromParcel(Parcel in) {
            return new FileSendingDataSource(in);
        }

        @Override
        public FileSendingDataSource[] newArray(int size) {
            return new FileSendingDataSource[size];
        }
    };
}
