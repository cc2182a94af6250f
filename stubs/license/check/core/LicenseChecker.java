// Stand-in for the licence check against the store's licence server, which cannot be had here.
// There is no server to ask: the app counts as unlicensed.
package license.check.core;

import android.content.Context;

/**
 * Always answers "not licensed".
 */
public class LicenseChecker {

    public static boolean isLicensed(Context context) {
        return false;
    }
}
