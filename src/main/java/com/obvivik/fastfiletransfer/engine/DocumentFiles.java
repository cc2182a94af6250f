package com.obvivik.fastfiletransfer.engine;

import android.content.Context;
import android.net.Uri;
import android.support.v4.e.a_2;

import java.io.File;
import java.util.List;

public class DocumentFiles {

    /**
     * Returns null for a null string. A "file" scheme is built from the URI path, and any other
     * scheme goes through a_2.b(context, uri).
     */
    public static a_2 fromUriString (Context context, String uriString) {

        a_2 file = null;

        if (uriString == null) {
        }
        else {

            Uri uri = Uri.parse(uriString);

            String scheme = uri.getScheme();
            if (scheme.equals("file")) {
                file = a_2.a(new File(uri.getPath()));
            }
            else {

                file = a_2.b(context, uri);
            }
        }

        return file;
    }

    // resolves the uri below the given root if it lies inside it, otherwise from the uri string
    public static a_2 fromUriRelative (Context context, String uriString, a_2 relativeRoot) {

        Uri uri = Uri.parse(uriString);
        // The match is a plain string prefix test against the root's URI.
        if (uri.toString().startsWith(relativeRoot.a().toString())) {
            return resolveUri(uri, relativeRoot);
        }
        else {
            return fromUriString(context, uriString);
        }
    }

    // resolves the uri below the first root containing it, otherwise from the uri string
    public static a_2 fromUriInList (Context context, String uriString, List<a_2> roots) {

        Uri uri = Uri.parse(uriString);
        for (a_2 root : roots) {
            // The roots are tried in list order, so the first prefix match wins.
            if (uri.toString().startsWith(root.a().toString())) {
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
    public static a_2 resolveUri (Uri uri, a_2 root) {

        a_2 file = root;

        int rootUriSegmentCount = root.a().getPathSegments().size();
        int count = uri.getPathSegments().size();
        for (int i = rootUriSegmentCount; i<count; i++) {
            String segment = uri.getPathSegments().get(i);
            file = root.b(segment);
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

    public static String getUriString (a_2 document) {

        return document.a().toString();
    }

    /**
     * Two nulls count as the same file. One null never matches. Otherwise the two a() values are
     * compared with equals.
     */
    public static boolean isSameFile (a_2 document1, a_2 document2) {

        if (document1 == null && document2 == null)
            return true;

        if (document1 == null || document2 == null)
            return false;

        return document1.a().equals(document2.a());
    }
}
