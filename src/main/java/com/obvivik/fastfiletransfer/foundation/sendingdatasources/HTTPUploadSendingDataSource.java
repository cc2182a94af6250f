package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.AppInfo;
import com.obvivik.fastfiletransfer.foundation.files.FileNames;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Serves the HTML upload page, or a plain upload form in simple mode.
 */
public class HTTPUploadSendingDataSource extends SendingDataSource implements Parcelable {

    /**
     * The finished page, written once by a constructor and then read by the stream, size and
     * parcel methods.
     */
    private String html;

    public HTTPUploadSendingDataSource(final Context ctx, final String userAgent, boolean simple) {

        if (simple) {

            // The form posts multipart data to /upload under the field name filesToUpload[]. The
            // trailing link leads back to / for the full uploader.
            String sendLabel = ctx.getString(R.string.html_upload_send);
            html = "<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">" +
                    " <input name=\"filesToUpload[]\" id=\"filesToUpload\" type=\"file\" multiple=\"\" />" +
                    " <br><input type=\"submit\" value=\"" + sendLabel + "\" /></form>" +
                    "<a href=\"/\">" + ctx.getString(R.string.html_upload_complex_uploader) + "</a>";
        } else {

            html = FileNames.readRawResource(ctx, R.raw.upload);

            // Only user agents containing "chrome" in lower case get the folder picker with
            // webkitdirectory. For all others the placeholder is replaced by an empty string, so
            // no literal %browsefolders% is left in the page.
            if (userAgent != null && userAgent.toLowerCase().contains("chrome")) { // Chrome
                // The inserted markup itself contains %browsefolderslabel%, so this replacement
                // has to run before the folder-label replacement below. Swapped, the placeholder
                // text would stay visible in the page.
                html = html.replaceAll("%browsefolders%",
                        "<span class=\"btn btn-default btn-file\">\n" +
                                "               %browsefolderslabel%" +
                                "<input id=\"foldersToUpload\" type=\"file\" onchange=\"foldersSelected();\" multiple=\"multiple\" webkitdirectory directory multiple>\n" +
                                "           </span>");
            } else {
                html = html.replaceAll("%browsefolders%", "");
            }

            // replaceAll reads its first argument as a regex. These placeholder names hold only
            // letters and percent signs, so they match literally, and every occurrence is
            // replaced.
            html = html.replaceAll("%usesi%", String.valueOf(true));
            html = html.replaceAll("%browsefileslabel%", ctx.getString(R.string.html_upload_browse_files));
            html = html.replaceAll("%browsefolderslabel%", ctx.getString(R.string.html_upload_browse_folders));
            // The footer reads as the app name, a space, and the version name from AppInfo.
            html = html.replaceAll("%footertext%", ctx.getString(R.string.app_name) + " " + AppInfo.getVersionName(ctx));
            html = html.replaceAll("%simplehint%", ctx.getString(R.string.html_upload_footer));
            html = html.replaceAll("%headertext%", ctx.getString(R.string.html_upload_header));
            html = html.replaceAll("%nametitle%", ctx.getString(R.string.html_upload_name_title));
            html = html.replaceAll("%pagetitle%", ctx.getString(R.string.html_upload_page_title));
            html = html.replaceAll("%sendlabel%", ctx.getString(R.string.html_upload_send));
            html = html.replaceAll("%sizetitle%", ctx.getString(R.string.html_upload_size_title));
            html = html.replaceAll("%emptymessage%", ctx.getString(R.string.html_upload_empty_message));
            html = html.replaceAll("%tophint%", ctx.getString(R.string.html_upload_top_hint));
            html = html.replaceAll("%errormessage%", ctx.getString(R.string.html_upload_error_message));
            html = html.replaceAll("%cancelledmessage%", ctx.getString(R.string.html_upload_cancelled_message));
        }
    }

    @Override
    public Uri getUri() {
        // The fixed URI is what SendingDataSource.equals compares, so any two upload pages count
        // as equal whatever their content.
        return Uri.parse("html://upload");
    }

    @Override
    public String getMimeType(Context ctx) {
        return "text/html; charset=utf-8";
    }

    @Override
    public InputStream openInputStream(Context ctx) {

        // Each call returns a fresh stream over the same bytes, so the page can be served any
        // number of times. The result is null only if UTF-8 were unsupported.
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
        return "Upload";
    }

    @Override
    public long getSize(Context ctx) {
        // Gives the byte length, not the character count. On Android the default charset is UTF-8,
        // so a page holding "é" counts 2 bytes for it, as the stream carries it.
        return html.getBytes().length;
    }

    /**
     * Rebuilds instances through the protected Parcel constructor. The page is not rebuilt from
     * resources, and no Context is needed on the receiving side.
     */
    public static final Creator<HTTPUploadSendingDataSource> CREATOR = new Creator() {
        @Override
        public HTTPUploadSendingDataSource createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        @Override
        public HTTPUploadSendingDataSource[] newArray(int size) {
            return createArray(size);
        }

        private HTTPUploadSendingDataSource parseParcel(Parcel in) {
            return new HTTPUploadSendingDataSource(in);
        }

        private HTTPUploadSendingDataSource[] createArray(int size) {
            return new HTTPUploadSendingDataSource[size];
        }
    };

    /**
     * Restores only the html string, the single value writeToParcel writes.
     */
    protected HTTPUploadSendingDataSource(Parcel in) {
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
