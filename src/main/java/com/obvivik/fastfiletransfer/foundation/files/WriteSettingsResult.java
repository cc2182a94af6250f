/*
 * Handles the activity result with request code 404 by checking Settings.System.canWrite, dropping
 * the saved Wi-Fi tethering mode when permission is missing and notifying a one-shot callback.
 */
package com.obvivik.fastfiletransfer.foundation.files;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.obvivik.fastfiletransfer.preferences.AppPreferences;

public class WriteSettingsResult {

    public static WriteSettingsCallback callback = null;

    public interface WriteSettingsCallback {
        void onResult(boolean granted);
    }

    /**
     * Returns true for code 404 so the caller treats the result as handled, even below Android M
     * where nothing is checked and the callback stays set; any other code returns false.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(requestCode == 404) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if( !Settings.System.canWrite(activity) ) {
                    AppPreferences prefs = new AppPreferences(activity);
                    prefs.removeWifiTetheringMode();
                }
                if( callback != null ) {
                    callback.onResult(Settings.System.canWrite(activity));
                    // Cleared so each registered callback receives at most one result.
                    callback = null;
                }
            }

            return true;
        }

        return false;
    }
}
