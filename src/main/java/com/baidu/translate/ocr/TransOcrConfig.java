/*
 * Holds the language pair, language options and stats parameters for the OCR translation screen,
 * and passes them between components as a Parcelable. withDefaults fills in any missing value: the
 * stored languages from LangPrefs, the built-in option list, and empty strings for the stats
 * fields. The Parcel constructor and writeToParcel must read and write the fields in the same
 * order.
 */
package com.baidu.translate.ocr;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.translate.ocr.util.LangPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 翻译OCR界面的配置：语言方向、可选语种和统计参数
 */
public class TransOcrConfig implements Parcelable {

    // 可选语种的默认列表
    private static final String[] DEFAULT_LANG_OPTIONS = {
            "zh", "en", "jp", "kor", "fra", "spa", "pt", "de", "it", "ru", "th", "ara", "el", "nl",
            "yue", "wyw"
    };

    /**
     * Language codes such as those in DEFAULT_LANG_OPTIONS; a null or empty value is filled by
     * withDefaults.
     */
    private String fromLang;
    private String toLang;
    private String statsProduct;
    private String statsChannel;
    private ArrayList<String> langOptions;

    public TransOcrConfig() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a field added to one
     * method must be added at the same position in the other.
     */
    protected TransOcrConfig(Parcel in) {
        fromLang = in.readString();
        toLang = in.readString();
        statsProduct = in.readString();
        statsChannel = in.readString();
        langOptions = in.createStringArrayList();
    }

    /**
     * 填补默认值：语言取已存储的设置，可选语种取默认列表，统计参数为空串
     */
    public static TransOcrConfig withDefaults(Context context, TransOcrConfig config) {
        // A null config gets a fresh instance; otherwise the caller's object is changed in place
        // and returned.
        if (config == null) {
            config = new TransOcrConfig();
        }
        // An empty string counts as missing, so "" is replaced by the stored value, which is "en"
        // when nothing was saved.
        if (TextUtils.isEmpty(config.fromLang)) {
            config.fromLang = LangPrefs.getFromLang(context);
        }
        if (TextUtils.isEmpty(config.toLang)) {
            config.toLang = LangPrefs.getToLang(context);
        }
        // Copied into a new ArrayList because Arrays.asList is fixed-size and backed by the static
        // array.
        if (config.langOptions == null || config.langOptions.isEmpty()) {
            config.langOptions = new ArrayList<String>(Arrays.asList(DEFAULT_LANG_OPTIONS));
        }
        // Only null is replaced here; an empty string supplied by the caller is kept.
        if (config.statsProduct == null) {
            config.statsProduct = "";
        }
        if (config.statsChannel == null) {
            config.statsChannel = "";
        }
        return config;
    }

    public String getFromLang() {
        return fromLang;
    }

    public String getToLang() {
        return toLang;
    }

    public String getStatsProduct() {
        return statsProduct;
    }

    public String getStatsChannel() {
        return statsChannel;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller change this
     * config.
     */
    public List<String> getLangOptions() {
        return langOptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fromLang);
        dest.writeString(toLang);
        dest.writeString(statsProduct);
        dest.writeString(statsChannel);
        dest.writeStringList(langOptions);
    }

    public static final Creator<TransOcrConfig> CREATOR = new Creator<TransOcrConfig>() {
        @Override
        public TransOcrConfig createFromParcel(Parcel in) {
            return new TransOcrConfig(in);
        }

        @Override
        public TransOcrConfig[] newArray(int size) {
            return new TransOcrConfig[size];
        }
    };
}
