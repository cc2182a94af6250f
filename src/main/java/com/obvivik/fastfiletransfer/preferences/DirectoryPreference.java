package com.obvivik.fastfiletransfer.preferences;

import android.os.Environment;

import java.io.File;

/**
 * The receiving folder setting.
 */
public class DirectoryPreference {

    /** Received files go to the public Download folder unless another folder is chosen. */
    public static final File defaultDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
}
