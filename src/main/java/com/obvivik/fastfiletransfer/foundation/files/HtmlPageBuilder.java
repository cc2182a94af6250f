package com.obvivik.fastfiletransfer.foundation.files;

import android.content.Context;
import android.text.TextUtils;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.AppInfo;
import com.obvivik.fastfiletransfer.engine.Edition;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSourceList;

/**
 * Builds the HTML page that the user sees after connecting to the phone.
 */
public class HtmlPageBuilder {
    /**
     * Never cleared, so a second buildHtml call on the same instance appends every item again.
     */
    private final StringBuilder builderItems = new StringBuilder();
    private final boolean showDownloadAll;
    private final SendingDataSourceList dataSource;
    private final Context context;
    private final boolean showIosAlert;

    public HtmlPageBuilder(Context context, SendingDataSourceList dataSource, boolean showDownloadAll, boolean showIosAlert) {
        this.showDownloadAll = showDownloadAll;
        this.dataSource = dataSource;
        this.context = context;
        this.showIosAlert = showIosAlert;
    }

    /**
     * Creates a template item for the HTML page
     *
     * @param item  the HTML template
     * @param file  the source from which to create the item
     * @param index the index of the file
     */
    private void appendItem(String item, SendingDataSource file, int index) {
        // %filelink% gets the position in the data source, so links resolve only while the list
        // keeps that order. Link and size are filled in before the name, so file-name text is not
        // scanned for those two placeholders.
        item = item.replace("%filelink%", String.valueOf(index))
                .replace("%filesize%", FormatUtils.formatSize(file.getSize(context)));

        String strippedPath = file.getFileName(context);
        // Example: "/docs/a/b.txt" gives folder "(/docs/a)" and name "b.txt". "b.txt" alone gives
        // an empty folder.
        if (strippedPath.startsWith("/"))
            strippedPath = strippedPath.substring(1);

        String[] pathComponents = strippedPath.split("/");

        String folder = "";
        if (pathComponents.length > 1) {
            folder = "(/" + strippedPath.substring(0, strippedPath.lastIndexOf("/")) + ")";
            strippedPath = strippedPath.substring(strippedPath.lastIndexOf("/") + 1, strippedPath.length());
        }

        // File names are escaped so they cannot inject markup into the page
        item = item.replace("%filename%", TextUtils.htmlEncode(strippedPath))
                .replace("%folder%", TextUtils.htmlEncode(folder));

        builderItems.append(item);
    }

    /**
     * Builds the HTML page. During the build process the following steps are performed:
     *
     * 1. Read the HTML resources from the /raw folder.
     * 2. Modify item.html for every item that was given to the webserver
     * 3. Modify index.html to apply translation files, replace placeholders for download zip and
     * download all, and insert header and footer.
     *
     * @return the HTML page
     */
    public String buildHtml() {
        String item = FileNames.readRawResource(context, R.raw.item);
        // %items% is replaced after the translated placeholders, so file names inside it are not
        // matched against them.
        String index = FileNames.readRawResource(context, R.raw.index);

        // Create items
        for (int i = 0; i < dataSource.getCount(); i++) {
            // Each item starts from the unmodified template, since String.replace returns a new
            // string.
            SendingDataSource file = dataSource.getSource(i);

            appendItem(item, file, i);
        }

        // Download zip or download all
        if (showDownloadAll) {
            // The value is JavaScript for an inline handler, where "return false" cancels the
            // link's default action. Only the pro edition gets downloadAll(); other editions get
            // the upgrade alert.
            index = index.replace("%downloadall%", Edition.isFullVersion() ? "downloadAll(); return false;" : "showUpgradeAlert(); return false;");
        } else {
            index = index.replace("%downloadall%", "");
        }

        // Apply translation files
        index = index.replace("%downloadallhint%", context.getString(R.string.html_download_download_all_description))
                .replace("%downloadziphint%", context.getString(R.string.html_download_zip_description))
                .replace("%downloadalllabel%", context.getString(R.string.html_download_download_all))
                .replace("%downloadziplabel%", context.getString(R.string.html_download_zip))
                .replace("%footertext%", context.getString(R.string.app_name) + " " + AppInfo.getVersionName(context))
                .replace("%headertext%", context.getString(R.string.html_download_header))
                .replace("%nametitle%", context.getString(R.string.html_download_name_title))
                .replace("%sizetitle%", context.getString(R.string.html_download_size_title))
                .replace("%pagetitle%", context.getString(R.string.html_download_page_title))
                .replace("%reloadlabel%", context.getString(R.string.html_download_reload))
                .replace("%tophint%", context.getString(R.string.html_download_top_hint))
                .replace("%proversionalert%", context.getString(R.string.html_download_pro_version_alert))
                .replace("%items%", builderItems);

        // Apply iOS alert
        if (showIosAlert)
            index = index.replace("%showiosalert%", "alert(\"" + context.getString(R.string.html_download_ios_alert) + "\");");
        else
            index = index.replace("%showiosalert%", "");


        return index;
    }
}
