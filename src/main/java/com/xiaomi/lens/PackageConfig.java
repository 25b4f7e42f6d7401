/*
 * Holds the app id, key and statistics channel as compile-time string constants.
 */
package com.xiaomi.lens;

public final class PackageConfig {
    public static final String MI_APP_ID = "YOUR_MI_APP_ID";
    public static final String MI_APP_KEY = "YOUR_MI_APP_KEY";
    public static final String MI_STATIC_CHANNEL = "default";
}
