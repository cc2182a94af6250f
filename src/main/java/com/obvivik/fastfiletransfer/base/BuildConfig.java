package com.obvivik.fastfiletransfer.base;

/**
 * Build constants.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
}
