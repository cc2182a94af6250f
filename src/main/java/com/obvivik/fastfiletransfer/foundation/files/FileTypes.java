/*
 * Sorts file extensions into a fixed set of categories and gives each category a drawable and a
 * color resource. fileTypeForExtension normalizes the extension and tests it against fixed lists.
 * getFileTypeIcon resolves both resources for a category and tints the drawable with the color.
 * The two switches mirror each other and the enum, so a value added to the enum without its own
 * cases falls to the generic file drawable and color. Nothing is cached or shared here; each call
 * loads its resources anew.
 */
package com.obvivik.fastfiletransfer.foundation.files;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.obvivik.fastfiletransfer.R;

/**
 * Handles predefined file types (and maps them to icons)
 */
public class FileTypes {
    /**
     * Defined file types
     */
    public enum FileType {
        /**
         * FOLDER is not a real extension; fileTypeForExtension returns it for the pseudo-extension
         * "folder".
         */
        FOLDER, DOCUMENT, MUSIC, PICTURE, MOVIE,
        WORD, EXCEL, POWERPOINT, PDF, UNKNOWN
    }

    /**
     * The icon resource to be used for the given file type (as defined in FileType)
     *
     * @param fileType the file type to get the icon for
     * @return the resource ID for the icon
     */
    public static int getIconResource(FileType fileType) {
        int resource;
        // A null fileType throws NullPointerException at the switch itself; the default case only
        // catches non-null values without a case of their own.
        switch (fileType) {
            case FOLDER:
                resource = R.drawable.folder;
                break;
            case DOCUMENT:
                resource=R.drawable.file_document;
                break;
            case WORD:
                resource=R.drawable.file_word;
                break;
            case EXCEL:
                resource=R.drawable.file_excel;
                break;
            case POWERPOINT:
                resource=R.drawable.file_powerpoint;
                break;
            case MOVIE:
                resource=R.drawable.file_movie;
                break;
            case MUSIC:
                resource=R.drawable.file_music;
                break;
            case PICTURE:
                resource=R.drawable.file_picture;
                break;
            case PDF:
                resource=R.drawable.file_pdf;
                break;
            case UNKNOWN:
            // UNKNOWN and any value without a case share the generic file drawable.
            default:
                resource=R.drawable.file;
                break;
        }

        return resource;
    }

    /**
     * Gets the icon for a file type
     */
    public static Drawable getFileTypeIcon(Context context, FileType fileType) {
        // getIconResource and getColorResource are two separate lookups on the same type, so both
        // must give a result for it.
        int resource = getIconResource(fileType);

        Drawable icon = context.getResources().getDrawable(resource);
        // This is a resource id, not a color; the next line resolves it to the actual color value.
        int color=getColorResource(fileType);
        int intColor = context.getResources().getColor(color);

        // SRC_IN keeps the drawable's alpha shape and fills it with the type color, so one
        // drawable shape is shown in each category's color.
        icon.setColorFilter(intColor, PorterDuff.Mode.SRC_IN);

        return icon;
    }

    /**
     * Returns the FileType for the given extension
     *
     * @param ext the extension of the file, with or without leading dot
     * @return the matched FileType or FileType: <code>UNKNOWN</code>.
     */
    public static FileType fileTypeForExtension(String ext) {
        // Null and "" return UNKNOWN before normalizing. A lone "." passes here, becomes "" after
        // the strip, matches no list and also ends as UNKNOWN.
        if (ext == null || ext.length() == 0)
            return FileType.UNKNOWN;

        String extension = ext;
        // Only one leading dot is removed: "..pdf" becomes ".pdf", which matches nothing and
        // yields UNKNOWN.
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }

        // Matching is case-insensitive: "JPG" becomes "jpg" and maps to PICTURE.
        extension = extension.toLowerCase();

        // A file whose name really ends in ".folder" also gets FOLDER here.
        if (extension.equals("folder"))
            return FileType.FOLDER;
        else if (extension.equals("odt") ||
                extension.equals("pages") ||
                extension.equals("rtf") ||
                extension.equals("txt")) {
            // Each group compares whole strings, so "ps" (PICTURE) and "pps" (POWERPOINT) do not
            // collide, and no extension appears in two groups, so the order of the tests does not
            // change the result.
            return FileType.DOCUMENT;
        } else if (extension.equals("doc") ||
                extension.equals("docx")) {
            return FileType.WORD;
        } else if (extension.equals("xls") ||
                extension.equals("xlsx")) {
            return FileType.EXCEL;
        } else if (extension.equals("ppt") ||
                extension.equals("pps") ||
                extension.equals("pptx")) {
            return FileType.POWERPOINT;
        } else if (extension.equals("3g2") ||
                extension.equals("3gp") ||
                extension.equals("asf") ||
                extension.equals("asx") ||
                extension.equals("avi") ||
                extension.equals("flv") ||
                extension.equals("m4v") ||
                extension.equals("mov") ||
                extension.equals("mp4") ||
                extension.equals("mpg") ||
                extension.equals("rm") ||
                extension.equals("srt") ||
                extension.equals("swf") ||
                extension.equals("vob") ||
                extension.equals("wmv")) {
            return FileType.MOVIE;
        } else if (extension.equals("aif") ||
                extension.equals("iff") ||
                extension.equals("m3u") ||
                extension.equals("m4a") ||
                extension.equals("mid") ||
                extension.equals("mp3") ||
                extension.equals("mpa") ||
                extension.equals("ra") ||
                extension.equals("wav") ||
                extension.equals("wma")) {
            return FileType.MUSIC;
        } else if (extension.equals("bmp") ||
                extension.equals("dds") ||
                extension.equals("gif") ||
                extension.equals("jpg") ||
                extension.equals("png") ||
                extension.equals("psd") ||
                extension.equals("pspimage") ||
                extension.equals("tga") ||
                extension.equals("thm") ||
                extension.equals("tif") ||
                extension.equals("tiff") ||
                extension.equals("yuv") ||
                extension.equals("ai") ||
                extension.equals("eps") ||
                extension.equals("ps") ||
                extension.equals("svg")) {
            return FileType.PICTURE;
        } else if (extension.equals("pdf")) {
            return FileType.PDF;
        }

        // Any extension not in a list, such as "zip", ends here.
        return FileType.UNKNOWN;
    }

    /**
     * Gets the color for a file type.
     * @param fileType the file type to get the color resource for
     * @return the resource of the associated color
     */
    private static int getColorResource(FileType fileType) {
        // Private; called only from getFileTypeIcon. Its cases match getIconResource one for one,
        // including the shared fallback for UNKNOWN and default.
        int color;
        switch(fileType) {
            case FOLDER:
                color= R.color.file_color_folder;
                break;
            case DOCUMENT:
                color=R.color.file_color_document;
                break;
            case WORD:
                color=R.color.file_color_word;
                break;
            case EXCEL:
                color=R.color.file_color_excel;
                break;
            case POWERPOINT:
                color=R.color.file_color_powerpoint;
                break;
            case MOVIE:
                color=R.color.file_color_movie;
                break;
            case MUSIC:
                color=R.color.file_color_music;
                break;
            case PICTURE:
                color=R.color.file_color_picture;
                break;
            case PDF:
                color=R.color.file_color_pdf;
                break;
            case UNKNOWN:
            // As in getIconResource, a null fileType never reaches this case because the switch
            // throws first.
            default:
                color=R.color.file_color_file;
                break;
        }

        return color;
    }
}
