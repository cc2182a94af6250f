package com.obvivik.fastfiletransfer.engine;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.List;

public class DocumentFiles {

    /**
     * Returns null for a null string. A "file" scheme is built from the URI path, and any other
     * scheme goes through DocumentFile.fromTreeUri(context, uri).
     */
    public static DocumentFile fromUriString (Context context, String uriString) {

        DocumentFile file = null;

        if (uriString == null) {
        }
        else {

            Uri uri = Uri.parse(uriString);

            String scheme = uri.getScheme();
            if (scheme.equals("file")) {
                file = DocumentFile.fromFile(new File(uri.getPath()));
            }
            else {

                file = DocumentFile.fromTreeUri(context, uri);
            }
        }

        return file;
    }

    // resolves the uri below the given root if it lies inside it, otherwise from the uri string
    public static DocumentFile fromUriRelative (Context context, String uriString, DocumentFile relativeRoot) {

        Uri uri = Uri.parse(uriString);
        // The match is a string prefix test against the root's URI, ending at a "/" or at the
        // end, so a sibling whose name starts with the root's name does not match.
        if ((uri.toString() + "/").startsWith(relativeRoot.getUri().toString() + "/")) {
            return resolveUri(uri, relativeRoot);
        }
        else {
            return fromUriString(context, uriString);
        }
    }

    // resolves the uri below the first root containing it, otherwise from the uri string
    public static DocumentFile fromUriInList (Context context, String uriString, List<DocumentFile> roots) {

        Uri uri = Uri.parse(uriString);
        for (DocumentFile root : roots) {
            // The roots are tried in list order, so the first prefix match wins.
            if ((uri.toString() + "/").startsWith(root.getUri().toString() + "/")) {
                return resolveUri(uri, root);
            }
        }

        return fromUriString(context, uriString);
    }

    /**
     * Walks the path segments after the root's own segments, looking each one up below the
     * previous result. Example: a root with 3 segments and a URI with 5 segments means two
     * lookups. If no extra segments exist, the root itself is returned.
     */
    public static DocumentFile resolveUri (Uri uri, DocumentFile root) {

        DocumentFile file = root;

        int rootUriSegmentCount = root.getUri().getPathSegments().size();
        int count = uri.getPathSegments().size();
        for (int i = rootUriSegmentCount; i<count; i++) {
            String segment = uri.getPathSegments().get(i);
            file = root.findFile(segment);
            // A single missing segment makes the whole result null.
            if (file == null) { // one of the segments was not found
                file = null;
                break;
            }
            else {
                root = file;
            }
        }

        return file;
    }

    public static String getUriString (DocumentFile document) {

        return document.getUri().toString();
    }

    /**
     * Two nulls count as the same file. One null never matches. Otherwise the two getUri() values are
     * compared with equals.
     */
    public static boolean isSameFile (DocumentFile document1, DocumentFile document2) {

        if (document1 == null && document2 == null)
            return true;

        if (document1 == null || document2 == null)
            return false;

        return document1.getUri().equals(document2.getUri());
    }
}
