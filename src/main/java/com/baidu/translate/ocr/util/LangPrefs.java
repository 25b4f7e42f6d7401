/*
 * Stores the chosen source and target language codes in private SharedPreferences and reads them
 * back, with "en" and "zh" as defaults.
 */
package com.baidu.translate.ocr.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存储当前的翻译源语种与目标语种，默认英译中
 */
public class LangPrefs {

    private static final String PREFS_NAME = "bdtrans_ocr_lang";
    private static final String KEY_FROM = "from_lang";
    private static final String KEY_TO = "to_lang";

    private static final String DEFAULT_FROM = "en";
    private static final String DEFAULT_TO = "zh";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getFromLang(Context context) {
        // The default applies only while no value is stored; a stored empty string is returned as
        // it is.
        return prefs(context).getString(KEY_FROM, DEFAULT_FROM);
    }

    public static String getToLang(Context context) {
        return prefs(context).getString(KEY_TO, DEFAULT_TO);
    }

    public static void setFromLang(Context context, String lang) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs(context).edit().putString(KEY_FROM, lang).apply();
    }

    public static void setToLang(Context context, String lang) {
        prefs(context).edit().putString(KEY_TO, lang).apply();
    }
}
