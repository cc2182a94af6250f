/*
 * Holds the sources chosen for sending and builds them from share intents or URIs. fromIntent
 * takes the single or multiple EXTRA_STREAM URIs and passes them to fromUris. fromUris turns each
 * URI into a file, folder or content-provider source and refuses files under the app's data
 * directory. The constructors then expand any FolderSendingDataSource into its children. getCount
 * and getSource index that expanded list, while getSources returns the list as given.
 */
package com.obvivik.fastfiletransfer.foundation.sendingdatasources;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.obvivik.fastfiletransfer.foundation.files.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SendingDataSourceList {

    /**
     * The sources as passed in, with folders still as single entries. getSources returns this list
     * itself.
     */
    private final ArrayList<SendingDataSource> sources = new ArrayList<>();
    /**
     * The flattened view rebuilt by expandFolders. Only getCount and getSource read it.
     */
    private ArrayList<SendingDataSource> expandedSources = new ArrayList<>();
    private long totalBytes = 0;
    /**
     * Set only by fromUris, to the number of URIs that were refused or could not be read.
     */
    private int failedCount = 0;

    public SendingDataSourceList(SendingDataSource... sources) {
        Collections.addAll(this.sources, sources);
        // Expansion runs only here, so sources added later through getSources() never show up in
        // getCount or getSource.
        expandFolders();
    }

    public SendingDataSourceList(List<SendingDataSource> sources) {
        this.sources.addAll(sources);
        expandFolders();
    }

    public static SendingDataSourceList fromIntent(Context ctx, Intent intent) {

        SendingDataSourceList ls = null;

        // Without a stream extra the result is null. An action other than SEND or SEND_MULTIPLE
        // also returns null.
        if (intent != null && intent.getExtras() != null && intent.hasExtra(Intent.EXTRA_STREAM)) {

            Bundle extras = intent.getExtras();
            List<Uri> uris = null;

            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                uris = new ArrayList<>(1);
                uris.add((Uri) extras.getParcelable(Intent.EXTRA_STREAM));
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                uris = (ArrayList<Uri>) extras.get(Intent.EXTRA_STREAM);
            } else return ls;

            ls = fromUris(ctx, uris);
        }
        return ls;
    }

    public static SendingDataSourceList fromUris(Context ctx, List<Uri> uris) {


        ArrayList<SendingDataSource> sources = new ArrayList<>(); // Contains the actual data sources
        int failedCount = 0;

        // Each URI is first tried as a local path. If nothing exists there, resolveFile may find a
        // folder through the content resolver. If both fail, the URI is handled as a
        // content-provider source.
        for (Uri uri : uris) {

            // Handle as file or folder
            File file = new File(uri.getPath());
            if (!file.exists())
                file = resolveFile(ctx, uri);

            // Files in this app's private storage are never sent, whoever names them
            if (file != null && isPrivateFile(ctx, file)) {
                failedCount++;
                Logger.log(SendingDataSourceList.class, "Refused private file " + uri.toString());
            } else if (file != null && file.exists()) {
                if (file.isDirectory()) {
                    // A folder is expanded here file by file, with itself as base, so entries can
                    // carry paths relative to the chosen folder.
                    sources.addAll(SendingDataSourceList.collectFiles(file, file));
                } else {
                    sources.add(new FileSendingDataSource(file));
                }
            } else {
                // If it's not a file, we assume a URI to a file provider
                SendingDataSource source = SendingDataSource.fromUri(ctx, uri);
                if (source != null && source.isReadable(ctx)) {
                    sources.add(source);
                } else {
                    failedCount++;
                    Logger.log(SendingDataSourceList.class, "Could not read " + uri.toString());
                }
            }
        }

        // If all URIs failed, return null
        if (failedCount >= uris.size())
            return null;

        // Reached only when failedCount is below the URI count, so an empty URI list has already
        // returned null (0 >= 0). With 3 URIs and 1 refused, the list holds the other two, or more
        // if a folder was expanded.
        Logger.logDebug(SendingDataSourceList.class, "Sending " + sources.size() + " files");
        SendingDataSourceList ls = new SendingDataSourceList(sources.toArray(new SendingDataSource[sources.size()]));
        // Set after construction because the constructors do not take the failure count.
        ls.failedCount = failedCount;
        return ls;
    }

    private static boolean isPrivateFile(Context ctx, File file) {
        try {
            // Both sides are canonical and end in a separator. So "/d/app/" matches the data
            // directory "/d/app" and files inside it, but not "/d/apple/f". Links and ".."
            // segments are resolved before the comparison.
            String dataDir = new File(ctx.getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return (file.getCanonicalPath() + File.separator).startsWith(dataDir);
        } catch (IOException e) {
            // If a canonical path cannot be resolved, the file is treated as private and refused.
            return true;
        }
    }

    private static File resolveFile(Context ctx, Uri uri) {

        // Looks up the data column of the URI and returns it only if it is an existing directory
        File resolvedFile = null;

        Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            // A query without a DATA column yields null. The cursor is closed in both branches
            // once the query returns one.
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (idx < 0) {
                cursor.close();
            } else {
                if (cursor.moveToFirst()) {
                    try {
                        String absolutePath = cursor.getString(idx);
                        // A null path is turned into an exception, so it reaches the same catch as
                        // other failures and leaves the result null.
                        if (absolutePath == null)
                            throw new NullPointerException();

                        File resolvedPathFile = new File(absolutePath);
                        // Only a directory is returned. A plain file path found here is ignored,
                        // so that URI goes on as a content-provider source.
                        if (resolvedPathFile.exists() && resolvedPathFile.isDirectory()) {
                            resolvedFile = resolvedPathFile;
                        }
                    } catch (Exception e) {
                        // Leave null
                    }
                }
                cursor.close();
            }
        }
        return resolvedFile;
    }

    /**
     * Recursively collects the files below a folder, relative to baseDir.
     */
    public static ArrayList<SendingDataSource> collectDocuments(
            android.support.v4.provider.DocumentFile file,
            android.support.v4.provider.DocumentFile baseDir) {

        ArrayList<SendingDataSource> files = new ArrayList<>();

        // Children for which isFile() is true become entries; all others are descended into with the
        // same baseDir.
        for (android.support.v4.provider.DocumentFile child : file.listFiles()) {

            // Anything that is not a file, including a directory, is recursed into. Every entry
            // keeps the top-level baseDir.
            if (child.isFile()) {
                files.add(new DocumentFileSendingDataSource(child, baseDir));
            } else {
                files.addAll(collectDocuments(child, baseDir));
            }
        }
        return files;
    }

    /**
     * Recursively collects the files below a folder, relative to baseDir.
     */
    public static ArrayList<SendingDataSource> collectFiles(
            File dir,
            File baseDir) {

        ArrayList<SendingDataSource> files = new ArrayList<>();

        // A folder that cannot be listed adds nothing.
        File[] children = dir.listFiles();
        // listFiles returns null for a path that is not a directory, or on an I/O error.
        if (children == null)
            return files;

        for (File file : children) {

            // Non-files are recursed into. A path that is neither a file nor a directory lists as
            // null one level down and adds nothing.
            if (file.isFile()) {
                files.add(new FileSendingDataSource(file, baseDir));
            } else {
                files.addAll(collectFiles(file, baseDir));
            }
        }
        return files;
    }

    private void expandFolders() {

        expandedSources = new ArrayList<>();
        for (SendingDataSource source : sources) {

            // Folder entries are replaced in place by their children, keeping the original order.
            // The children are added one level deep, without further expansion.
            if (source instanceof FolderSendingDataSource) {

                expandedSources.addAll(((FolderSendingDataSource) source).getChildren());

            } else {
                expandedSources.add(source);
            }
        }
    }

    public int getCount() {
        // Counts expanded entries. A folder of 5 files plus 1 file gives 6 here, while
        // getSources().size() is 2.
        return expandedSources.size();
    }

    public SendingDataSource getSource(int i) {
        return expandedSources.get(i);
    }

    public List<SendingDataSource> getSources() {
        return sources;
    }
}
