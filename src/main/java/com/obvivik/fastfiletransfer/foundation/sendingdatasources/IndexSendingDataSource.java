package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.files.HtmlPageBuilder;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class IndexSendingDataSource extends SendingDataSource {

    /**
     * Set once. Every instance method reads this string, so the page shows the sources as they
     * were when it was built.
     */
    private final String html;

    public IndexSendingDataSource(final Context ctx, final SendingDataSourceList sources,
                                  final String userAgent, final boolean showIosAlert) {

        // Computed before building, so the flag is fixed for this page. Reading the preference
        // here is why the constructor needs the Context.
        boolean showDownloadAll = canDownloadAll(ctx, userAgent);

        html = new HtmlPageBuilder(
            ctx,
            sources,
            showDownloadAll,
            showIosAlert).
                buildHtml();
    }

    @Override
    public Uri getUri() {
        // The fixed URI makes all index pages equal under SendingDataSource.equals.
        return Uri.parse("html://index");
    }

    @Override
    public String getMimeType(Context ctx) {
        return "text/html; charset=utf-8";
    }

    /**
     * Decides the page flag from the force-download preference and the user agent.
     */
    public boolean canDownloadAll(Context ctx, String userAgent) {

        // Always download items if needed
        AppPreferences prefs = new AppPreferences(ctx);
        // The preference returns true before the user agent is touched, so with it set even a null
        // agent passes. After that the tests run in order, so an agent holding both "chrome" and
        // "trident/7.0" returns true at the first test.
        if (prefs.getBoolean(R.string.pref_key_force_download_all))
            return true;

        // The tokens below are lower case, so the user agent is matched in lower case.
        userAgent = userAgent.toLowerCase();

        // Chrome browser on any platform
        if (userAgent.contains("chrome"))
            return true;

        // Safari on iOS
        if (userAgent.contains("iphone os"))
            return false;

        // Internet Explorer
        if (userAgent.contains("msie"))
            return false;

        // Internet Explorer 11
        if (userAgent.contains("trident/7.0"))
            return false;

        // User agents matching none of the tokens get true. userAgent must be non-null.
        return true;
    }

    /**
     * Provide input stream for downloading the file
     */
    @Override
    public InputStream openInputStream(Context ctx) {

        // Each call wraps the same bytes in a new stream. The result is null only if UTF-8 were
        // unavailable.
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(html.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return is;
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
    public String getFileName(Context ctx) {
        return "Index";
    }

    @Override
    public long getSize(Context ctx) {
        // Byte length in the default charset, which on Android is UTF-8, the same encoding the
        // stream uses.
        return html.getBytes().length;
    }

    /**
     * Restores pages from the string alone, without HtmlPageBuilder or preferences.
     */
    public static final Creator<IndexSendingDataSource> CREATOR = new Creator() {
        @Override
        public IndexSendingDataSource createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        @Override
        public IndexSendingDataSource[] newArray(int size) {
            return createArray(size);
        }

        private IndexSendingDataSource parseParcel(Parcel in) {
            return new IndexSendingDataSource(in);
        }

        private IndexSendingDataSource[] createArray(int size) {
            return new IndexSendingDataSource[size];
        }
    };

    /**
     * Restoring only the string skips canDownloadAll, so a restored page keeps the flag it was
     * built with.
     */
    protected IndexSendingDataSource(Parcel in) {
        html = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(html);
    }
}
