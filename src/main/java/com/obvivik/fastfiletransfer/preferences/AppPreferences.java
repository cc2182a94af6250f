/*
 * Wraps the app's default SharedPreferences, turning string resource IDs into keys, and runs
 * one-time and per-upgrade setup. upgradeSettings is the entry point. On a store without the
 * last-version key it seeds defaults, marks a first run and copies values from the older
 * "Preferences" file. It then applies changes gated by the stored version code compared with the
 * running one, records the current app and Android versions, and pushes the logging and analytics
 * flags to Logger and AnalyticsHelper. Every write uses commit, so it is on disk before the call
 * returns.
 */
package com.obvivik.fastfiletransfer.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.AnalyticsHelper;
import com.obvivik.fastfiletransfer.engine.AppInfo;
import com.obvivik.fastfiletransfer.engine.Tutorial;
import com.obvivik.fastfiletransfer.foundation.WifiApController;
import com.obvivik.fastfiletransfer.foundation.files.Logger;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AppPreferences {
    /**
     * Static, so once upgradeSettings sets it on a fresh store every instance in the process
     * reports a first run; nothing here clears it.
     */
    private static boolean firstRun = false;
    /**
     * Used both to resolve resource IDs into keys and to open the store; upgradeSettings shows the
     * rate dialog only when this is an Activity.
     */
    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
    }

    /**
     * Writes under a literal key rather than a resource ID, as used for "purchased_full".
     */
    private void putBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean getBooleanPref(String key) {
        // A missing key reads as false.
        return getDefaultPreferences().getBoolean(key, false);
    }

    private SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SharedPreferences.Editor getPreferencesEditor() {
        return getDefaultPreferences().edit();
    }

    /**
     * Runs only when the old "Preferences" file has a "name" entry. A missing "uses_password"
     * counts as true, so the stored password is copied. When it is false, an empty password is
     * written instead. The old file is read but not changed.
     */
    private void migrateLegacyPreferences() {
        SharedPreferences legacyPrefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        if (legacyPrefs != null && legacyPrefs.contains("name")) {
            if (!legacyPrefs.getBoolean("uses_password", true)) {
                putString(R.string.pref_key_password, "");
            } else {
                String password = legacyPrefs.getString("password", "");
                putString(R.string.pref_key_password, password);
            }

            String name = legacyPrefs.getString("name", "");
            putString(R.string.pref_key_device_name, name);
        }
    }

    /**
     * A missing key yields an empty string, not null.
     */
    public String getString(int resourceId) {
        SharedPreferences prefs = getDefaultPreferences();
        return prefs.getString(context.getString(resourceId), "");
    }

    public void putInt(int resourceId, int value) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(context.getString(resourceId), value);
        editor.commit();
    }

    public void putString(int resourceId, String value) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putString(context.getString(resourceId), value);
        editor.commit();
    }


    public void putBoolean(int resourceId, boolean value) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putBoolean(context.getString(resourceId), value);
        editor.commit();
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    /**
     * The stored value is one string that MultiSelectPreference.splitValues breaks into items,
     * added in the order the split returns.
     */
    public ArrayList<String> getStringList(int resourceId) {
        ArrayList<String> res = new ArrayList<>();
        SharedPreferences prefs = getDefaultPreferences();
        String value = prefs.getString(context.getString(resourceId), "");
        Collections.addAll(res, MultiSelectPreference.splitValues(value));
        return res;
    }

    public void upgradeSettings() {
        // A store without the last-version key is treated as new, so this block runs once and then
        // the key written at the end of the method keeps it from running again.
        if (!contains(R.string.pref_key_last_version)) {
            putBooleanPref("purchased_full", false);
            putString(R.string.pref_key_iap_price, "$1.99");

            putString(R.string.pref_key_receiving_directory, DirectoryPreference.defaultDirectory.getPath());

            // Fills in defaults from the XML for keys that have no value yet; with false it is
            // skipped if defaults were already applied once.
            PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
            firstRun = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                removeWifiTetheringMode();

            Tutorial.setTutorialEnabled(true);

            // Runs after setDefaultValues, so migrated password and device name overwrite any XML
            // defaults for those keys.
            migrateLegacyPreferences();
        }

        // A set "purchased_full" flag is rejected as an invalid state
        if (getBooleanPref("purchased_full"))
            throw new IndexOutOfBoundsException();

        // getInt returns -1 for a missing key, so on a fresh store the checks against 22 and 23
        // both apply, while the rate dialog does not, because -1 < 20. Example: stored 25 and
        // running 31 skip both of those checks and show the rate dialog, since 25 lies in [20,
        // 30).
        int lastVersion = getInt(R.string.pref_key_last_version);
        int activeVersion = AppInfo.getVersionCode(context);
        if (lastVersion < activeVersion) {
            if (lastVersion < 22) {
                putBoolean(R.string.pref_key_close_after_transfer, false);
            }

            if (lastVersion < 23) {
                if (Build.MANUFACTURER.toLowerCase().equals("motorola") ||
                        WifiApController.isHtcDevice())
                    removeWifiTetheringMode();

            }

            if (lastVersion < 30 && lastVersion >= 20 && context instanceof Activity)
                AppRate.with(context).showRateDialog((Activity) context); // rate again

        }

        // Written every time, so each version-gated step runs at most once per upgrade.
        putInt(R.string.pref_key_last_version, activeVersion);

        // Is -1 on the first run, so the > 0 check skips it. Tethering is removed only after an OS
        // upgrade, for example stored 23 and running 24.
        int lastAndroidVersion = getInt(R.string.pref_key_last_android_version);
        if (lastAndroidVersion > 0 && Build.VERSION.SDK_INT > lastAndroidVersion) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                removeWifiTetheringMode();

        }

        putInt(R.string.pref_key_last_android_version, Build.VERSION.SDK_INT);
        // Applies the stored flags at startup; SettingsActivity handles later changes.
        Logger.setEnabled(getBoolean(R.string.pref_key_logging));
        AnalyticsHelper.setEnabled(getBoolean(R.string.pref_key_analytics));
    }

    /**
     * Modes are stored as one string joined with "=separator=". The string is split,
     * "wifi_tethering" is dropped, and the rest is rejoined. An empty value splits to one empty
     * item and rejoins to "". List.remove drops only the first match.
     */
    public void removeWifiTetheringMode() {
        String currentModes = getString(R.string.pref_key_connectivity_mode);
        ArrayList<String> res = new ArrayList<String>(Arrays.asList(currentModes.split("=separator=")));
        if (res.contains("wifi_tethering"))
            res.remove("wifi_tethering");

        StringBuilder sb = new StringBuilder();
        for (String mode : res) {
            // Adds a separator only between items, so the result has no leading one.
            if (sb.length() != 0)
                sb.append("=separator=");

            sb.append(mode);
        }
        putString(R.string.pref_key_connectivity_mode, sb.toString());
    }

    public boolean getBoolean(int resourceId) {
        SharedPreferences prefs = getDefaultPreferences();
        return prefs.getBoolean(context.getString(resourceId), false);
    }

    /**
     * A missing key reads as -1.
     */
    public int getInt(int resourceId) {
        SharedPreferences prefs = getDefaultPreferences();
        return prefs.getInt(context.getString(resourceId), -1);
    }

    /**
     * On a missing key the first call stores 0, since getInt's default is -1.
     */
    public void incrementSessionCount() {
        int sessionCount = getInt(R.string.pref_key_session_count);
        putInt(R.string.pref_key_session_count, ++sessionCount);
    }

    public boolean contains(int resourceId) {
        SharedPreferences prefs = getDefaultPreferences();
        return prefs.contains(context.getString(resourceId));
    }
}
