package com.obvivik.fastfiletransfer.foundation.files;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utilities related to file names and extensions
 */
public class FileNames {
    /**
     * Reads a raw resource to a string.
     *
     * @param context the context to get the resource from
     * @param id      the id of the resource to read.
     * @return the raw resource as a string or null if there is an error
     */
    public static String readRawResource(Context context, int id) {
        // Every line is followed by '\n', so line endings become '\n' and non-empty text always
        // ends with one.
        InputStream inputStream = context.getResources().openRawResource(id);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            // A read error discards the text read so far.
            return null;
        } finally {
            try { buffreader.close(); } catch (IOException e) { }
        }

        return text.toString();
    }

    /**
     * Removes the extension from a filename
     *
     * @param filename the filename
     * @return the file name without extension
     */
    public static String removeExtension(String filename) {
        if (filename == null)
            return null;

        int index = filename.lastIndexOf(".");

        // A dot at index 0 marks a hidden name, not an extension: ".profile" stays whole, while
        // "a.tar.gz" gives "a.tar".
        return (index != -1 && index != 0) ? filename.substring(0, index) : filename;
    }

    /**
     * Returns the extension of a filename, including the dot
     *
     * @param filename the file name of which the extension should be returned
     * @return the extension (including the dot) or empty string if none
     */
    public static String getExtensionWithDot(String filename) {
        if (filename == null)
            return null;

        int index = filename.lastIndexOf(".");

        String extension;
        // Same rule as removeExtension: "a.tar.gz" gives ".gz", ".profile" and "README" give "",
        // and "name." gives ".". Null input returns null.
        if (index != -1 && index != 0) {
            extension = filename.substring(index, filename.length());
            Logger.log(FileNames.class, "Extension is " + extension);
        } else {
            extension = "";
        }
        return extension;
    }
}
