package com.obvivik.fastfiletransfer.foundation.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.files.FileTypes.FileType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Tools for working with files. Contains related methods regarding storage locations.
 */
public class FileUtils {
    
    private final static String TAG_EXTERNAL="External Storage"; 
    
    /**
     * One Drawable per FileType, shared by every caller and loaded with the Context of the first
     * request for that type. Later Contexts are not used.
     */
    private static final HashMap<FileType, Drawable> iconCache=new HashMap<>();
    /**
     * The initial empty value means the search in getExternalStoragePath has not run yet. After
     * the search, the field holds the found path or null.
     */
    private static String externalStoragePath="";
    /**
     * Three states for isExternalStorageAvailable: -1 means not checked yet, 1 means found, 0
     * means not found.
     */
    private static int externalStorageAvailable=-1;

    /**
     * Creates an intent to open the given file
     *
     * @param file the file to create the intent for
     * @return the created intent or null, if the file has no MIME type
     */
    public static Intent createOpenIntent(DocumentFile file) {
        Intent newIntent = new Intent();
        newIntent.setAction(android.content.Intent.ACTION_VIEW);
        String mime = file.getType();
        // Without a MIME type no viewer can be matched, so null makes openFile show its message
        // instead of starting an activity.
        if (mime == null)
            return null;

        newIntent.setDataAndType(file.getUri(), mime);
        // Lets the app handling ACTION_VIEW read the document URI.
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return newIntent;
    }

    /**
     * Gets the folder icon
     *
     * @return the folder icon
     */
    public static Drawable getFolderIcon(Context context) {
        return FileTypes.getFileTypeIcon(context, FileType.FOLDER);
    }

    /**
     * Gets a file icon. For folders, the folder icon is returned.
     *
     * @param file the file to get the icon for
     * @return the icon for the file
     */
    public static Drawable getFileIcon(Context context, File file) {
        // Everything after the last dot is taken. A name without a dot is used whole: "README"
        // gives "README", which maps to UNKNOWN. "photo.JPG" gives "JPG", which matches PICTURE
        // because the lookup lowercases. A name of dots only, such as "...", has no extension.
        String[] split = file.getName().split("\\.");
        String extension = split.length == 0 ? null : split[split.length - 1];

        // "folder" is the pseudo-extension that fileTypeForExtension maps to FOLDER, so directories
        // get the folder icon whatever their name.
        String ext = file.isDirectory() ? "folder" : extension;
        return getIconForExtension(context, ext);
    }

    public static Drawable getIconForName(Context context, String name) {
        String[] split = name.split("\\.");
        String extension = split.length == 0 ? null : split[split.length - 1];
        return getIconForExtension(context, extension);
    }

    /**
     * Gets an icon for a file extension
     *
     * @param extension the file extension. If extension is invalid, a default file icon is returned.
     * @return the icon
     */
    public static Drawable getIconForExtension(Context context, String extension) {
        FileType fileType = FileTypes.fileTypeForExtension(extension);
        // fileTypeForExtension already folds case and a leading dot, so "PDF" and ".pdf" share one
        // cache entry.
        if (!iconCache.containsKey(fileType)) {
            iconCache.put(fileType, FileTypes.getFileTypeIcon(context, fileType));
        }

        return iconCache.get(fileType);
    }

    /**
     * Gets the extension for a file
     *
     * @param filePath the filename to get the extension for.
     * @return the extension or null, if there is no extension.
     */
    public static String getExtension(String filePath) {
        // The last dot wins: "archive.tar.gz" gives "gz", "notes." gives "", and "README" gives
        // null.
        int index = filePath.lastIndexOf(".");

        String extension;
        if (index == -1) {
            extension = null;
        } else {
            extension = filePath.substring(index + 1);
        }

        return extension;
    }

    /**
     * Gets the external storage path.
     *
     * @return the path of the external storage if there is one, otherwise null.
     */
    public static String getExternalStoragePath() {
        // The search runs only while the field holds its initial value. A null result is kept too,
        // so later calls do not search again. The order is environment variables, then /mnt
        // entries, then fixed paths.
        if (externalStoragePath=="") {
        	//Trying until found
        	externalStoragePath=findExternalStorageFromEnv();
        	if (externalStoragePath==null)
        		externalStoragePath=findExternalStorageInMnt();
            else
            	Logger.logObject(TAG_EXTERNAL,"Found from Env");
            
            if (externalStoragePath==null)
            	externalStoragePath=findExternalStorageFromMounts();
            else
            	Logger.logObject(TAG_EXTERNAL,"Found from Mounts");

            if (externalStoragePath==null)
            	Logger.logTagged(TAG_EXTERNAL,"Not found");
            else
            	Logger.logObject(TAG_EXTERNAL,"Found from Trial");
        }

        return externalStoragePath;
    }

    /**
     * Checks SECONDARY_STORAGE, EXTERNAL_STORAGE and EXTERNAL_SDCARD_STORAGE in that order. Each
     * may list several paths separated by ':'. The first existing directory that is not the
     * primary storage is returned.
     */
    private static String findExternalStorageFromEnv() {
    	//Try Secondary
    	String strExternalStoragePath = System.getenv("SECONDARY_STORAGE");
    	if (!TextUtils.isEmpty(strExternalStoragePath)) {
    		Logger.logTagged(TAG_EXTERNAL,"Secondary Env: " + strExternalStoragePath);
    		//Seems to be an SDCard Folder
    		for (String path: strExternalStoragePath.split(":")) {

    			File pathFile=new File(path);
    			if (pathFile.exists() && pathFile.isDirectory()) {
    				if (!isExternalStorage(pathFile)) {						
    					return pathFile.getPath();
    				} 					
    			}
    		}
    	}
    	//Try External
    	strExternalStoragePath = System.getenv("EXTERNAL_STORAGE");
    	if (!TextUtils.isEmpty(strExternalStoragePath)) {
    		Logger.logTagged(TAG_EXTERNAL,"Ext_St Env: " + strExternalStoragePath);
    		//Seems to be an SDCard Folder
    		for (String path: strExternalStoragePath.split(":")) {
    			File pathFile=new File(path);
    			if (pathFile.exists() && pathFile.isDirectory()) {
    				if (!isExternalStorage(pathFile)) {
    					return pathFile.getPath();
    				} 
    			}
    		}
    	}
    	//Try ExternalSdCard
    	strExternalStoragePath = System.getenv("EXTERNAL_SDCARD_STORAGE");
    	if (!TextUtils.isEmpty(strExternalStoragePath)) {
    		Logger.logTagged(TAG_EXTERNAL,"Ext_Sd Env: " + strExternalStoragePath);
    		//Seems to be an SDCard Folder
    		for (String path: strExternalStoragePath.split(":")) {							
    			File pathFile=new File(path);
    			if (pathFile.exists() && pathFile.isDirectory()) {
    				if (!isExternalStorage(pathFile)) {
    					return pathFile.getPath();
    				} 
    			}
    		}
    	}
    	return null;
    }

    private static String findExternalStorageFromMounts() {
        List<String> listPossiblePaths=new LinkedList<String>();

        // Candidates are tried in list order. The returned string keeps its trailing slash, unlike
        // the other searches, which return File.getPath.
        listPossiblePaths.add("/storage/sdcard0/ext_sd/");
        listPossiblePaths.add("/sdcard2/");
        listPossiblePaths.add("/sdcard1/");
        listPossiblePaths.add("/mnt/sdcard/ext_sd/");

        for (String path: listPossiblePaths) {
        	File pathFile=new File(path);
        	if (pathFile.exists() && pathFile.isDirectory()) {
                if (!isExternalStorage(pathFile)) {
                    return path;
                }
        	}
        }

        return null;
    }

    private static String findExternalStorageInMnt() {
    	File mntFile=new File("/mnt/");
    	String[] items = mntFile.list();
    	
    	// A /mnt that may not be read lists as null and is passed over.
    	if (mntFile.isDirectory() && items != null) {
			// Returns the first entry whose name contains "sd" or "ext" in any case and which is
			// not the primary storage. File.list has no defined order, so with several matches the
			// pick may differ between devices.
			for (String item: items) {
				
				if (!isExternalStorage(new File(mntFile,item)) && 
						(item.toLowerCase().contains("sd") || item.toLowerCase().contains("ext"))) {
					return new File(mntFile, item).getPath();
				}
			}
		} 
    	return null;
    }

    /**
     * Checks whether a specified file is the same as the external storage file
     * @param file the file to compare
     * @return true if more than three of the compared properties match
     */
    public static boolean isExternalStorage(File file) {
    	// Scores up to five properties against Environment.getExternalStorageDirectory():
    	// canonical path ignoring case, last-modified time, free space, total space and entry
    	// count. Four or more matches count as the same storage.
    	boolean isEx, isExSameModified, isExSameSpaceFree, isExSameSpaceTotal, isExSameItemCount; 
    	int cntSameExternalStorage=0;
             	
		File exSt=Environment.getExternalStorageDirectory();
    	
		//Compare path
    	try {
			String exStPath=exSt.getCanonicalPath();
			String pathPath=file.getCanonicalPath();
			Logger.logTagged(TAG_EXTERNAL,"Comparing " + pathPath + " to main: " + exStPath);
			
			isEx=exStPath.equalsIgnoreCase(pathPath);
		} catch (IOException e) {
			// If either canonical path cannot be resolved, the file counts as different, so the
			// search methods accept it as a secondary storage.
			return false;
		}
    	if (isEx) cntSameExternalStorage++;

        //Compare basic info
		isExSameModified=exSt.lastModified()==file.lastModified();
		if (isExSameModified) {
			cntSameExternalStorage++;
			Logger.logTagged(TAG_EXTERNAL,"Same modified");
		}
		
		isExSameSpaceFree=exSt.getFreeSpace()==file.getFreeSpace();
		if (isExSameSpaceFree) {
			cntSameExternalStorage++;
			Logger.logTagged(TAG_EXTERNAL,"Same free space");
		}
		
		isExSameSpaceTotal=exSt.getTotalSpace()==file.getTotalSpace();
		if (isExSameSpaceTotal) {
			cntSameExternalStorage++;
			Logger.logTagged(TAG_EXTERNAL,"Same total space");
		}
		
		// True when exactly one side cannot be listed. The counts are then not compared and add
		// nothing to the score.
		isExSameItemCount=exSt.listFiles()==null ^ file.listFiles()==null;
		if (!isExSameItemCount) {
			// If neither side can be listed, that counts as a match. Otherwise both sides were
			// listed and their entry counts are compared.
			isExSameItemCount=(file.listFiles()==null && exSt.listFiles()==null) ||
					file.listFiles().length==exSt.listFiles().length;
			if (isExSameItemCount) {
				cntSameExternalStorage++;
				Logger.logTagged(TAG_EXTERNAL,"Same file count");
			}
		}
			
		//Decide if it is the same
		return cntSameExternalStorage>3;
    }

    /**
     * Checks whether an external storage path could be found
     * @return true if an external storage is available
     */
    public static boolean isExternalStorageAvailable() {
        // Only the first call runs the path search. Its answer is kept in the static field.
        if (externalStorageAvailable==-1) {
            externalStorageAvailable= (getExternalStoragePath()!=null) ? 1 : 0;
        }
        return externalStorageAvailable==1;
    }

    /**
     * Gets the icon for an item
     *
     * @param item an item read from the file manager
     * @return the appropriate icon for the item
     */
    public static Drawable getIconForItem(Context context, DocumentFile item) {
        // A document without a name, or a name of dots only, has no extension.
        String[] split = item.getName() == null ? new String[0] : item.getName().split("\\.");
        String extension = split.length == 0 ? null : split[split.length - 1];

        String ext = item.isDirectory() ? "folder" : extension;
        return getIconForExtension(context, ext);
    }

    /**
     * Opens a file by using an installed application
     * @param context a context
     * @param item the file to open
     */
    public static void openFile(Context context, DocumentFile item) {
        Intent intent = createOpenIntent(item);
        if (intent == null) {
            Toast.makeText(context, R.string.could_not_find_app_to_handle_file, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.could_not_find_app_to_handle_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the extension from a filename
     * @param filename the filename
     * @return the filename without extension
     */
    public static String removeExtension(String filename) {
        // The last dot splits: "a.tar.gz" gives "a.tar". A leading dot counts as well, so
        // ".nomedia" gives "", unlike FileNames.removeExtension.
        int index = filename.lastIndexOf(".");

        return index != -1 ? filename.substring(0, index) : filename;
    }
}
