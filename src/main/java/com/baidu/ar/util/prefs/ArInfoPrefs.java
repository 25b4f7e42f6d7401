/*
 * Reads and writes boolean and int values in the private "ar_info" SharedPreferences file, which
 * is opened once and then cached for all later calls.
 */
package com.baidu.ar.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 AR SDK里的一些key-value
 */
public class ArInfoPrefs {
    private static SharedPreferences prefs = null;

    /**
     * Only the context of the first call opens the file; later calls return the cached instance
     * and ignore their context.
     */
    private static SharedPreferences getPrefs(Context context) {
        synchronized (ArInfoPrefs.class) {
            if (prefs == null) {
                synchronized (ArInfoPrefs.class) {
                    prefs = context.getSharedPreferences("ar_info", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }


    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        // commit writes synchronously and returns whether the write succeeded.
        return getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int value) {
        return getPrefs(context).getInt(key, value);
    }

    public static boolean putInt(Context context, String key, int value) {
        return getPrefs(context).edit().putInt(key, value).commit();
    }

}
