/*
 * Stores a show count and per-app boolean flags through ArInfoPrefs. The flag methods all read or
 * write the same boolean, keyed by appName. The count methods use one fixed key, so appName does
 * not keep counts apart.
 */
package com.baidu.ar.util.prefs;

import android.content.Context;

public class AudioTipPrefs {


    public static void setAudioTipShowCount(Context context, String appName, int count) {
        ArInfoPrefs.putInt(context, "audio_tip_show_count", count);
    }

    public static void setFlag(Context context, String appName, boolean haveShow) {
        ArInfoPrefs.putBoolean(context, appName, haveShow);
    }

    public static boolean isFlagSet(Context context, String appName) {
        // A flag that was never written reads as true.
        return ArInfoPrefs.getBoolean(context, appName, true);
    }

    public static void saveFlag(Context context, String appName, boolean flag) {
        ArInfoPrefs.putBoolean(context, appName, flag);
    }

    public static boolean isFlagEnabled(Context context, String appName) {
        return ArInfoPrefs.getBoolean(context, appName, true);
    }

    public static void storeFlag(Context context, String appName, boolean state) {
        ArInfoPrefs.putBoolean(context, appName, state);
    }

    public static boolean hasFlag(Context context, String appName) {
        return ArInfoPrefs.getBoolean(context, appName, true);
    }

    public static int getAudioTipShowCount(Context context, String appName) {
        // Reads 0 until a count has been stored.
        return ArInfoPrefs.getInt(context, "audio_tip_show_count", 0);
    }
}
