package com.jalrofen.hydrapocket;

/**
 * Build-specific constants.
 */
public final class BuildConfig {
    /** Indicates whether the shipped build is a debug build. */
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalrofen.hydrapocket.direct";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.1.1";
    public static final String DISTRIBUTION_CHANNEL = "direct";
}
