/*
 * Hosts the settings screen built from R.xml.preferences and reacts to changes in the default
 * store. Turning analytics or logging off or on takes effect at once, and picking Wi-Fi tethering
 * as a connectivity mode on Lollipop or later shows a warning. It also opens the system folder
 * picker for LollipopDirectoryPreference. When WriteSettingsResult does not claim the result, it
 * keeps persistent read/write access to the chosen tree and passes it to that preference.
 */
package com.obvivik.fastfiletransfer.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.engine.AnalyticsHelper;
import com.obvivik.fastfiletransfer.foundation.files.Logger;
import com.obvivik.fastfiletransfer.foundation.files.WriteSettingsResult;

import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The listener is registered on the same default store that AppPreferences writes to, so its
     * writes also reach onSharedPreferenceChanged.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Back always finishes with RESULT_OK and an empty Intent, whatever was changed.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Each key is checked separately. For analytics only switching off acts here; the enabled flag
     * is applied by AppPreferences.upgradeSettings. Logging is enabled before Logger.init runs.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.pref_key_analytics))) {
            boolean enabled = sharedPreferences.getBoolean(getString(R.string.pref_key_analytics), false);
            if (!enabled)
                AnalyticsHelper.disableAnalytics(this);
        }
        if (key.equals(getString(R.string.pref_key_logging))) {
            boolean enabled = sharedPreferences.getBoolean(getString(R.string.pref_key_logging), false);
            if (enabled) {
                Logger.setEnabled(true);
                Logger.init(this);
            } else {
                Logger.setEnabled(false);
            }
        }
        if (key.equals(getString(R.string.pref_key_connectivity_mode))) {
            AppPreferences prefs = new AppPreferences(this);
            // Reads the multi-select value back as a list, so a warning is shown whenever
            // tethering is among the saved modes after any change to this key.
            ArrayList<String> modes = prefs.getStringList(R.string.pref_key_connectivity_mode);
            if (modes.contains("wifi_tethering") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Resources resources = getResources();
                builder.setTitle(resources.getStringArray(R.array.pref_connectivity_modes_labels)[1]);
                builder.setMessage(getString(R.string.pref_tethering_warning));
                builder.setPositiveButton(getString(R.string.ok), null);
                builder.show();
            }
        }
    }

    /**
     * WriteSettingsResult gets the first chance at every result. Any other RESULT_OK result is
     * treated as the folder picker's, whatever its request code.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (!WriteSettingsResult.handleActivityResult(this, requestCode, resultCode, resultData)) {
            if (resultCode == RESULT_OK) {
                Uri uriTree = resultData.getData();
                // Keeps only the read and write grant bits, which are the ones
                // takePersistableUriPermission accepts, so access to the tree survives restarts.
                final int takeFlags = resultData.getFlags() &
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uriTree, takeFlags);
                LollipopDirectoryPreference pref = (LollipopDirectoryPreference) findPreference(getString(R.string.pref_key_receiving_directory));
                if (pref != null) {
                    pref.onDirectoryPicked(uriTree);
                }
            }
        }
    }

    /**
     * Uses request code 42. onActivityResult looks the preference up again by its key and does not
     * use the argument.
     */
    public void launchDirectoryPicker(LollipopDirectoryPreference pref) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(i, 42);
    }
}
