package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.util.ResourceReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class CSSSendingDataSource extends SendingDataSource{

    private String content;

    public CSSSendingDataSource(Context context) {
        // The whole stylesheet is kept in memory as one string.
        this.content = ResourceReader.readRawResource(context, R.raw.bootstrap);
    }

    protected CSSSendingDataSource(Parcel source) {
        this.content = source.readString();
    }

    @Override
    public Uri getUri() {
        return Uri.parse("html://css");
    }

    @Override
    public String getMimeType(Context context) {
        return "text/css";
    }

    @Override
    public InputStream openInputStream(Context context) {
        ByteArrayInputStream cssInputStream = null;
        try {
            // Java requires every platform to support UTF-8, so the catch never runs and this
            // never returns null.
            cssInputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
        }catch(UnsupportedEncodingException e){
            //Not plausible.
        }
        return cssInputStream;
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    public String getName(Context context) {
        return "CSS";
    }

    @Override
    public long getSize(Context context) {
        // Size must equal the bytes openInputStream yields; getBytes() uses the platform default
        // charset, which on Android is UTF-8, so the counts agree.
        return content.getBytes().length;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the loaded text, read back in the same order by the Parcel constructor, so
        // the receiver never needs a Context to reload it.
        dest.writeString(this.content);
    }

    public static final Parcelable.Creator CREATOR = new CSSSendingDataSourceCreator();
}
