/*
 * One static flag shared by the whole process, with no synchronization: setFullVersion overwrites
 * it and isFullVersion reads it.
 */
package com.obvivik.fastfiletransfer.engine;

/**
 * Whether this process runs as the full version. Starts as not full and is not stored: billing
 * sets it each run once it reports the purchase.
 */
public class Edition {

    private static boolean fullVersion = false;

    public static boolean isFullVersion() {
        return fullVersion;
    }

    public static void setFullVersion(boolean full) {
        fullVersion = full;
    }
}
