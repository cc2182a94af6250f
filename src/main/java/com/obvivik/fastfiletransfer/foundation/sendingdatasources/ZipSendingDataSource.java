/*
 * Represents all listed sources as one zip download of unknown length. It copies the expanded
 * entries of a SendingDataSourceList at construction and exposes them by index. It reports size -2
 * and no input stream, so the download's bytes come from its entries rather than from
 * openInputStream. getTotalSize sums the entry sizes once and caches the result, and that cache
 * travels with the parcel.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import java.io.InputStream;
import java.util.ArrayList;

public class ZipSendingDataSource extends SendingDataSource {

    /**
     * A copy of the expanded entries. It is null only after reading a parcel whose flag byte was
     * 0.
     */
    private ArrayList<SendingDataSource> sources = new ArrayList<>();
    /**
     * -1 means the total has not been computed yet, and getTotalSize replaces it with the sum.
     */
    private long totalSize = -1;

    public ZipSendingDataSource(final SendingDataSourceList sources) {

        // Folders arrive here already expanded, so each entry is a single item.
        for (int i = 0; i < sources.getCount(); i++)
            this.sources.add(sources.getSource(i));
    }

    @Override
    public Uri getUri() {
        // Every zip source has this one URI, so any two are equal under SendingDataSource.equals.
        return Uri.parse("zip://zip");
    }

    public SendingDataSource getSource(int i) {
        return sources.get(i);
    }

    @Override
    public String getMimeType(Context ctx) {
        return "application/zip";
    }

    /**
     * Provide input stream for downloading the file
     */
    @Override
    public InputStream openInputStream(Context ctx) {

        return null; // Do not implement, as size is unknown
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
    public String getFileName(Context ctx) {
        return "FastFileTransfer.zip";
    }

    @Override
    public long getSize(Context ctx) {
        // -2 is the unknown-size value that isReadable accepts without a stream.
        return -2;
    }

    public int getSourceCount() {
        return sources.size();
    }

    /**
     * Entries of 100 and 250 bytes give 350 on the first call. Later calls return the cached 350
     * without asking the entries again.
     */
    public long getTotalSize(Context ctx) {
        if (totalSize == -1) {
            long total = 0;
            for (SendingDataSource source : sources)
                total += source.getSize(ctx);
            totalSize = total;
        }
        return totalSize;
    }

    public static final Creator<ZipSendingDataSource> CREATOR = new Creator() {
        @Override
        public ZipSendingDataSource createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        @Override
        public ZipSendingDataSource[] newArray(int size) {
            return createArray(size);
        }

        private ZipSendingDataSource parseParcel(Parcel in) {
            return new ZipSendingDataSource(in);
        }

        private ZipSendingDataSource[] createArray(int size) {
            return new ZipSendingDataSource[size];
        }
    };

    protected ZipSendingDataSource(Parcel in) {
        // The flag byte tells whether a list follows. Reads go in the order writeToParcel writes:
        // flag, list, then total.
        if (in.readByte() == 0x01) {
            sources = new ArrayList<>();
            in.readList(sources, SendingDataSource.class.getClassLoader());
        } else {
            sources = null;
        }

        totalSize = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (sources == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(sources);
        }
        // The cached total is written too, so a restored copy keeps either -1 or the sum already
        // computed.
        dest.writeLong(totalSize);
    }
}
