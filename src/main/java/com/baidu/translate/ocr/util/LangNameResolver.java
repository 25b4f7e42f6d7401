/*
 * Maps language codes to localised display names through string resources, and falls back to the
 * code itself.
 */
package com.baidu.translate.ocr.util;

import android.content.Context;

import com.baidu.translate.ocr.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 语种代码转换为显示名称，未知代码原样返回
 */
public class LangNameResolver {

    /**
     * Covers more codes than the wheel has flags for, including "auto" and "cht", so names resolve
     * for any code the wheel or a translation result may carry.
     */
    private static final Map<String, Integer> NAMES = new HashMap<String, Integer>();

    static {
        NAMES.put("ara", R.string.bdtrans_ocr_lang_ara);
        NAMES.put("auto", R.string.bdtrans_ocr_lang_auto);
        NAMES.put("bul", R.string.bdtrans_ocr_lang_bul);
        NAMES.put("cht", R.string.bdtrans_ocr_lang_cht);
        NAMES.put("cs", R.string.bdtrans_ocr_lang_cs);
        NAMES.put("dan", R.string.bdtrans_ocr_lang_dan);
        NAMES.put("de", R.string.bdtrans_ocr_lang_de);
        NAMES.put("el", R.string.bdtrans_ocr_lang_el);
        NAMES.put("en", R.string.bdtrans_ocr_lang_en);
        NAMES.put("est", R.string.bdtrans_ocr_lang_est);
        NAMES.put("fin", R.string.bdtrans_ocr_lang_fin);
        NAMES.put("fra", R.string.bdtrans_ocr_lang_fra);
        NAMES.put("hu", R.string.bdtrans_ocr_lang_hu);
        NAMES.put("it", R.string.bdtrans_ocr_lang_it);
        NAMES.put("jp", R.string.bdtrans_ocr_lang_jp);
        NAMES.put("kor", R.string.bdtrans_ocr_lang_kor);
        NAMES.put("nl", R.string.bdtrans_ocr_lang_nl);
        NAMES.put("pl", R.string.bdtrans_ocr_lang_pl);
        NAMES.put("pt", R.string.bdtrans_ocr_lang_pt);
        NAMES.put("rom", R.string.bdtrans_ocr_lang_rom);
        NAMES.put("ru", R.string.bdtrans_ocr_lang_ru);
        NAMES.put("slo", R.string.bdtrans_ocr_lang_slo);
        NAMES.put("spa", R.string.bdtrans_ocr_lang_spa);
        NAMES.put("swe", R.string.bdtrans_ocr_lang_swe);
        NAMES.put("th", R.string.bdtrans_ocr_lang_th);
        NAMES.put("wyw", R.string.bdtrans_ocr_lang_wyw);
        NAMES.put("yue", R.string.bdtrans_ocr_lang_yue);
        NAMES.put("zh", R.string.bdtrans_ocr_lang_zh);
    }

    /**
     * Example: "en" resolves to the bdtrans_ocr_lang_en string in the context's current language;
     * an unknown code such as "xx" comes back as "xx", and a null code comes back as null.
     */
    public static String getDisplayName(Context context, String code) {
        Integer resId = NAMES.get(code);
        if (resId == null) {
            return code;
        }
        return context.getString(resId);
    }
}
