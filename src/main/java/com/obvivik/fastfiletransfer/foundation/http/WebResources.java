/*
 * Static lookup table from request paths to the SendingDataSource objects that serve the built-in
 * web page's scripts, styles, fonts and icon. The map is filled once in the static initializer,
 * and nothing here changes it afterwards. Keys must match exactly, leading slash included, because
 * lookup goes through HashMap. Most entries wrap a bundled asset in GZipSendingDataSource; the
 * favicon instead comes from an app mipmap resource.
 */
package com.obvivik.fastfiletransfer.foundation.http;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.AssetSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.FaviconSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.GZipSendingDataSource;
import com.obvivik.fastfiletransfer.foundation.sendingdatasources.SendingDataSource;

import java.util.HashMap;
import java.util.Map;

public class WebResources
{
    private static final Map<String, SendingDataSource> resources;

    static
    {
        // Each path holds one instance, so every call to getResource for that path returns the
        // same object.
        resources = new HashMap<>();

        resources.put("/css.css",
                new GZipSendingDataSource(new AssetSendingDataSource("bootstrap.css")));

        resources.put("/bootstrap.min.js",
                new GZipSendingDataSource(new AssetSendingDataSource("bootstrap.min.js")));

        resources.put("/favicon.png",
                new FaviconSendingDataSource(R.mipmap.icon4));

        resources.put("/jquery.min.js",
                new GZipSendingDataSource(new AssetSendingDataSource("jquery.min.js")));

        resources.put("/material.min.css",
                new GZipSendingDataSource(new AssetSendingDataSource("material.min.css")));
        resources.put("/material.min.js",
                new GZipSendingDataSource(new AssetSendingDataSource("material.min.js")));
        resources.put("/ripples.min.css",
                new GZipSendingDataSource(new AssetSendingDataSource("ripples.min.css")));
        resources.put("/ripples.min.js",
                new GZipSendingDataSource(new AssetSendingDataSource("ripples.min.js")));
        resources.put("/icons.woff2",
                new GZipSendingDataSource(new AssetSendingDataSource("icons.woff2")));
        resources.put("/icons.woff",
                new GZipSendingDataSource(new AssetSendingDataSource("icons.woff")));
        resources.put("/icons.ttf",
                new GZipSendingDataSource(new AssetSendingDataSource("icons.ttf")));
        resources.put("/icons.eot",
                new GZipSendingDataSource(new AssetSendingDataSource("icons.eot")));
    }

    /**
     * For example, "/css.css" matches, while "css.css" or "/CSS.css" do not.
     */
    public static boolean containsResource(String resource)
    {
        return resources.containsKey(resource);
    }
    /**
     * Returns null for a path that is not in the table, so callers check containsResource first or
     * handle null.
     */
    public static SendingDataSource getResource(String resource)
    {
        return resources.get(resource);
    }
}
