/*
 * Keeps a process-wide list of storage roots the user granted through the document-tree picker,
 * stored as one preference string of URIs joined by ";;;". openDocumentTree launches the system
 * picker with request code 56778. The activity must pass its result to onActivityResult, which
 * takes a persistable read/write grant and hands the tree to addMount. getMounts parses the
 * preference once and caches the result; saveMounts updates both the preference and that cache.
 */
package com.obvivik.fastfiletransfer.picker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageMounts {
    private static List<DocumentFile> mounts = null;

    /**
     * Returns the cached list itself, not a copy, and addMount appends to it. An empty preference
     * splits into one empty entry, which is skipped, giving an empty list. A root that no longer
     * exists is dropped from the cache but stays in the preference until the next save.
     */
    public static List<DocumentFile> getMounts(Context c) {
        if (mounts == null) {
            List<DocumentFile> newMounts = new ArrayList<>();
            AppPreferences prefs = new AppPreferences(c);
            String mountsStr = prefs.getString(R.string.pref_key_storage_mounts);
            String[] mountsArr = mountsStr.split(";;;");
            for (String mountStr : mountsArr) {
                if (mountStr.length() != 0) {
                    Uri uri = Uri.parse(mountStr);
                    // A file: URI becomes a plain-file document; any other scheme is treated as a
                    // granted tree URI.
                    if (uri.getScheme().equals("file")) {
                        DocumentFile mount = DocumentFile.fromFile(new File(uri.getPath()));
                        if (mount.exists())
                            newMounts.add(mount);
                        else
                            Logger.logObject("StorageAccessMounts", "Removing non-existent mount " + uri);
                    } else {
                        DocumentFile mount = DocumentFile.fromTreeUri(c, uri);
                        if (mount.exists())
                            newMounts.add(mount);
                        else
                            Logger.logObject("StorageAccessMounts", "Removing non-existent mount " + uri);
                    }

                }
            }
            StorageMounts.mounts = newMounts;
        }

        return mounts;
    }

    public static void openDocumentTree(Activity activity) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Must match the code that onActivityResult checks.
        int request = 56778;
        activity.startActivityForResult(i, request);
    }

    public static void addMount(Context c, DocumentFile mountToAdd) {
        if (mountToAdd == null)
            return;
        List<DocumentFile> mounts = getMounts(c);
        for (DocumentFile mountIter : mounts) {
            // Duplicates are detected by URI equality, so picking the same tree twice changes
            // nothing.
            if (mountIter.getUri().equals(mountToAdd.getUri())) {
                return;
            }
        }

        mounts.add(mountToAdd);
        saveMounts(c, mounts);
    }

    private static void saveMounts(Context c, List<DocumentFile> mounts) {
        // Two mounts produce "uriA;;;uriB", the format getMounts splits.
        String mountsStr = "";
        for (DocumentFile mount : mounts) {
            if (mountsStr.length() != 0)
                mountsStr += ";;;";
            mountsStr += mount.getUri();
        }

        AppPreferences prefs = new AppPreferences(c);
        prefs.putString(R.string.pref_key_storage_mounts, mountsStr);
        StorageMounts.mounts = mounts;
    }

    public static boolean isSupported() {
        // ACTION_OPEN_DOCUMENT_TREE was introduced in API 21 (Lollipop).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 56778) {
            if (resultCode == Activity.RESULT_OK) {
                // Get Uri from Storage Access Framework.
                Uri treeUri = data.getData();
                DocumentFile df = DocumentFile.fromTreeUri(activity, treeUri);
                int modeFlags =
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                activity.grantUriPermission(
                        activity.getPackageName(),
                        treeUri,
                        modeFlags
                );

                // Persist access permissions.
                // A persisted grant keeps access to the tree after the app restarts.
                activity.getContentResolver().takePersistableUriPermission(treeUri, modeFlags);
                addMount(activity, df);
            }
            // Returns true for this request code even when the user cancelled, so the caller knows
            // the result was consumed.
            return true;
        }
        return false;
    }
}
