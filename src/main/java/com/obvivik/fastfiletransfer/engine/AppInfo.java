/*
 * Collects build and package details for display: the build type by reflection on BuildConfig, the
 * version name and code from the PackageManager entry for the running package, and the app name
 * from resources. Each lookup falls back to an empty string or zero instead of throwing, and
 * getAppTitle joins the name and the version name.
 */
package com.obvivik.fastfiletransfer.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.base.BuildConfig;

import java.lang.reflect.Field;

/**
 * Returns general information about the app
 */
public class AppInfo {
    public static String getBuildType(Context context) {
        String buildType = "";
        // Reads the static BUILD_TYPE constant by name, so a missing or inaccessible field yields
        // the empty string instead of an exception.
        try {Field buildTypeField = BuildConfig.class.getDeclaredField("BUILD_TYPE");
            buildType = (String) buildTypeField.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
        return buildType;
    }

    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static int getVersionCode(Context context) {
        int version = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static String getAppName(Context context) {
        Resources res = context.getResources();
        return res.getString(R.string.app_name);
    }

    public static String getAppTitle(Context context) {
        // Name and version are joined by one space, so an empty version name leaves a trailing
        // space.
        String versionText = getVersionName(context);
        return AppInfo.getAppName(context) + " " + versionText;
    }
}
