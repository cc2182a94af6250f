/*
 * Switches the launcher icon by changing the enabled state of activity-aliases through
 * PackageManager, so that only the chosen alias stays enabled.
 */
package com.obvivik.fastfiletransfer.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Chooses the launcher icon by enabling one of the launcher activity-aliases of the manifest.
 */
public class IconHelper {

    private static final String[] ALIASES = {"MainActivityOriginal", "MainActivityIcon1", "MainActivityIcon2", "MainActivityIcon3"};

    /**
     * Enables the alias at index (0 = original, 1-3 = the other icons) and disables the others.
     */
    public static void setIcon(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        // Every alias is set on each call, so an index outside 0 to 3 leaves all four disabled;
        // DONT_KILL_APP keeps the running process alive while the components change.
        for (int i = 0; i < ALIASES.length; i++) {
            pm.setComponentEnabledSetting(new ComponentName(context, "com.obvivik.fastfiletransfer.activities." + ALIASES[i]),
                    i == index ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
