/*
 * A text preference for the receiving directory. On click it requests storage write permission
 * when needed; otherwise it has SettingsActivity open the system folder picker. The chosen tree
 * URI comes back through onDirectoryPicked.
 */
package com.obvivik.fastfiletransfer.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.AttributeSet;

public class LollipopDirectoryPreference extends BetterEditTextPreference {

    public LollipopDirectoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LollipopDirectoryPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Persists the URI string without calling setText, so the summary shows the folder's display
     * name rather than the raw URI.
     */
    public void onDirectoryPicked(Uri uri) {
        persistString(uri.toString());
        DocumentFile file = DocumentFile.fromTreeUri(getContext(), uri);
        setSummary(file.getName());
    }

    /**
     * Replaces the edit-text dialog. The Context must be an Activity, and a SettingsActivity for
     * the picker. The permission request uses request code 0, and the picker is not opened after a
     * grant, so the user has to tap again.
     */
    @Override
    public void onClick() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {

            ((Activity) getContext()).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else
            ((SettingsActivity) getContext()).launchDirectoryPicker(this);
    }
}
