/*
 * Produces an icon from a drawable resource as a 32x32 PNG served at the fixed URI "/favicon".
 * Each stream open decodes and re-encodes the image. Only the resource id is kept and parcelled.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FaviconSendingDataSource extends SendingDataSource {

    private int resourceId;

    public FaviconSendingDataSource(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public Uri getUri() {
        return Uri.parse("/favicon");
    }

    @Override
    public String getMimeType(Context context) {
        return "image/png";
    }

    @Override
    public InputStream openInputStream(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The resource is declared as baseline density and the target is the display's density, so
        // the decoder scales it to the device. For example, a 48-pixel image on a 480 dpi screen
        // decodes at 144 pixels before the fixed resize.
        options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inScaled = true;
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resourceId  , options);
        // filter false selects nearest-neighbour scaling to exactly 32x32, whatever the decoded
        // size.
        bmp = Bitmap.createScaledBitmap(bmp, 32, 32, false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 does not degrade the image.
        bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
        byte[] byteArray = stream.toByteArray();
        return new ByteArrayInputStream(byteArray);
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
        return "favicon.png";
    }

    @Override
    public long getSize(Context context) {
        try {
            // Renders the whole icon only to measure it. available() on the byte-array stream
            // equals the full PNG length.
            return openInputStream(context).available();
        } catch(IOException e) {

        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resourceId);
    }

    protected FaviconSendingDataSource(Parcel in) {
        resourceId = in.readInt();
    }

    public static final Parcelable.Creator<FaviconSendingDataSource> CREATOR = new Parcelable.Creator<FaviconSendingDataSource>() {
        @Override
        public FaviconSendingDataSource createFromParcel(Parcel in) {
            return new FaviconSendingDataSource(in);
        }

        @Override
        public FaviconSendingDataSource[] newArray(int size) {
            return new FaviconSendingDataSource[size];
        }
    };
}
