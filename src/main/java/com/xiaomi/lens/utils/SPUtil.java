/*
 * Keeps one process-wide SPUtil that reads and writes a single SharedPreferences file named by
 * CONFIG, and holds the key names callers pass to it. getInstant must run before the instance
 * methods, because it is what sets the static sp and editor they use. saveToSp chooses a typed put
 * from the runtime class of the value, and getFromSp chooses a typed get from the class of the
 * default. getLastSettings reads the same five types from Settings.System rather than from the
 * preference file. getKeyByMode derives a key variant from a base key.
 */
package com.xiaomi.lens.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.lens.EyesApplication;

import java.util.HashMap;

public class SPUtil {

    public static final String MEM_CLEAN_TIMES = "clean_times";

    public static final String SCREEN_LOCK = "SCREEN_LOCK";

    public static final String VIBRATE_IN_SILENT = "vibrate_in_silent";

    public static final String FEEDBACK_UUID = "public static final String ";
    public static final String LAST_CHECKAPPINFO_TIME = "LAST_CHECKAPPINFO_TIME";

    public static final String LAST_UPLOAD_LOGID = "LAST_UPLOAD_LOGID";

    public static final String LAST_UPLOAD_LOG_TIME = "LAST_UPLOAD_LOG_TIME";

    public static final String FIRST_INSTALLED = "FIRST_INSTALLED";
    public static final String IS_UPGRADE1 = "IS_UPGRADE";

    public static final String THEME_PKG = "theme_pkg";

    public static final String HOTHEME_PKG_APPLY = "hotheme_pkg_apply";

    public static final String CHANGE_DEFAULT_THEME = "CHANGE_DEFAULT_THEME";

    public static final String DELET_OLD_WALLPAPER_FROM_THEME = "DELET_OLD_WALLPAPER_FROM_THEME";

    // 第一次加载应用图标
    public static final String FIRST_ADPTER_ICONS = "FIRST_ADPTER_ICONS";

    public static final String ICON_MARK_STATE = "ICON_MARK_STATE";

    public static final String SOHU_NEWS_HAS_OPEN = "SOHU_NEWS_HAS_OPEN";

    public static final String SOHU_NEWS_SERVER_SWITCH = "SOHU_NEWS_SERVER_SWITCH";

    public static final String SOHU_NEWS_SETTING_SWITCH = "SOHU_NEWS_SETTING_SWITCH";

    public static final String THEME_SEARCH_HOT_WORDS = "THEME_SEARCH_HOT_WORDS";

    public static final String DELETE_INVILADE_DATA = "DELETE_INVILADE_DATA";
    public static final String LOAD_SINGLE_DATA = "LOAD_SINGLE_DATA";
    public static final String THEME_DOWN_INIT = "THEME_DOWN_INIT";
    /**
     * The name of the preference file that getInstant opens, not a key inside it.
     */
    public static final String CONFIG = "COM_DEAN_LAUNCHER_COONFIG";

    public static final String YOO_UPDATE = "YOO_UPDATE";
    public static final String YOO_STATEBAR_STATE = "YOO_STATEBAR_STATE";
    public static final String YOO_DOWNLOAD_URL = "YOO_DOWNLOAD_URL";
    public static final String YOO_BROWER_URL = "YOO_BROWER_URL";
    public static final String LOAD_COMMPLETE_APPS = "LOAD_COMMPLETE_APPS";
    public static final String HISTORY_WALLPAPER = "HISTORY_WALLPAPER";
    public static final String HISTORY = "HISTORY";
    public static final String APPS_BG_SRC = "APPS_BG_SRC";

    public static final String SUPPEND_Y = "SUPPEND_Y";
    public static final String SUPPEND_X = "SUPPEND_X";

    public static final String IS_FIRST_FILE = "isFirstFile";
    public static final String LAST_GET_FOLDER_APPS_TIME = "LAST_GET_FOLDER_APPS_TIME";
    public static final String IS_EXIST_YOO_LOCKSCREEN = "IS_EXIST_YOO_LOCKSCREEN";
    public static final String IS_EXIST_FONT_SHORTCUT = "IS_EXIST_FONT_SHORTCUT";

    public static final String LOAD_DOWNED_PAPERS = "LOAD_DOWNED_PAPERS";

    public static final String CURRENT_EDIT_PATH = "current_edit_path";

    public static final String NEW_VERSION_CODE = "NEW_VERSION_CODE";

    public static final String CURRENT_PAPER_NAME = "CURRENT_PAPER_NAME";
    public static final String STEUP_BY_THEME = "STEUP_BY_THEME";
    public static final String PRE_PAPER_NAME = "PRE_PAPER_NAME";
    public static final String WALL_PAPER_NAME = "WALL_PAPER_NAME";
    public static final String LAUNCHER_MODE = "LAUNCHER_MODE";
    public static final String STATISTICS_SWITCH = "STATISTICS_SWITCH";
    public static final String LAST_LOCATION_TIME = "LAST_LOCATION_TIME";

    public static final String WALLPAPER_WIDTH = "WALLPAPER_WIDTH";
    public static final String WALLPAPER_TYPE = "WALLPAPER_TYPE";
    public static final String WORKSPACE_HOMESCREEN = "WORKSPACE_HOMESCREEN";
    public static final String HOTSEAT_TEXT_SHOW = "HOTSEAT_TEXT_SHOW";
    public static final String WALL_SCROLL_MODE = "WALL_SCROLL_MODE";
    public static final String DIY_THREE_WALLPAPER_COUNT = "DIY_THREE_WALLPAPER_COUNT";
    public static final String SCREEN_COUNT = "SCREEN_COUNT";

    public static final String AUTH_TYPE = "AUTH_TYPE";

    public static final String PRE_FONT_COLOR_MORE_ANGLE = "PRE_FONT_COLOR_MORE_ANGLE";//记录多角度值
    public static final String FONT_CORLOR_GUID_TAG = "FONT_CORLOR_GUID_TAG";
    public static final String WALLPAPER_TAG = "WALLPAPER_TAG";

    public static final String NET_APP_CRC23 = "NET_APP_CRC23";
    public static final String FIRST_AUTO_CLASSIFY = "FIRST_AUTO_CLASSIFY";

    public static final String PREFERENCE_NOW_TEM = "20~8℃";
    public static final String PREFERENCE_TEM_DESC = "阴";
    public static final String PREFERENCE_TOMORROW_DESC = "晴";
    public static final String PREFERENCE_TOMORROW_TEM = "15~8℃";
    public static final String PREFERENCE_THE_DAY_AFTER_TOMORROW_DESC = "霁";
    public static final String PREFERENCE_THE_DAY_AFTER_TOMORROW_TEM = "10~8℃";


    //THE KEY ABOUT FONT COLOR
    public static final String CURRENT_FONT_CORLOR = "CURRENT_FONT_CORLOR";
    public static final String CURRENT_FONT_COLOR_TYPE = "CURRENT_FONT_COLOR_TYPE";
    public static final String CURRENT_FONT_PATH = "CURRENT_FONT_PATH";

    public static final String HIDDEN_STATUS = "HIDDEN_STATUS";

    public static final String NOTIFICATION_SHOWLYDUPTAG = "NOTIFICATION_SHOWLYDUPTAG";
    public static final String NOTIFICATION_SUCCESSDUPTAG = "NOTIFICATION_SUCCESSDUPTAG";
    public static final String NOTIFICATION_FAILDUPTAG = "NOTIFICATION_FAILDUPTAG";
    /**
     * These statics are shared by every caller and set once in getInstant. Every saveToSp and
     * clearSp goes through the one editor, so its pending edits are common to all callers.
     */
    private static SharedPreferences sp = null;
    private static SharedPreferences.Editor editor = null;
    private static SPUtil spUtil = null;
    private HashMap<String, Object> settings = new HashMap<>();


    public static final String PREFERENCE_WEATHER_FA1 = "00";

    public static final String PREFERENCE_WEATHER_FA2 = "01";
    public static final String PREFERENCE_WEATHER_FA3 = "02";

    //地点
    public static final String PREFERENCE_LOCATION_DISTRICT = "海淀区";

    //城市
    public static final String PREFERENCE_LOCATION_CITY = "北京市";

    public static final String PREFERENCE_LOCATION_PROVINCE = "北京省";

    public static final String MAGIC_MAIN = "MAGIC_MAIN";

    public static final String FIRSTR_SET_MODE = "FIRSTR_SET_MODE";

    public static final String FIRST_LOCATION = "FIRST_LOCATION";
    public static final String SHOW_STEUP_PIC = "SHOW_STEUP_PIC";

    public static final String SEARCH_ACTIVITY_DEFAULT_ENGINE = "SEARCH_ACTIVITY_DEFAULT_ENGINE";
    public static final String SEARCH_ACTIVITY_ENGINES="SEARCH_ACTIVITY_ENGINES";
    public static final String SEARCH_ACTIVITY_HOT_WORDS="SEARCH_ACTIVITY_HOT_WORDS";

    public static final String SETTINGS_UI_HOMESCREEN_SEARCH = "ui_homescreen_search";
    public static final String SETTINGS_UI_HOMESCREEN_HIDE_ICON_LABELS = "ui_homescreen_general_hide_icon_labels";

    public static final String SETTINGS_UI_HOMESCREEN_SCROLLING_TRANSITION_EFFECT = "ui_homescreen_scrolling_transition_effect";

    public static final String SETTINGS_UI_HOMESCREEN_SCROLLING_FADE_ADJACENT = "ui_homescreen_scrolling_fade_adjacent";

    public static final String SETTINGS_UI_DRAWER_SCROLLING_TRANSITION_EFFECT = "ui_drawer_scrolling_transition_effect";

    public static final String SETTINGS_UI_HOMESCREEN_SCROLLING_PAGE_OUTLINES = "ui_homescreen_scrolling_page_outlines";
    public static final String SETTINGS_UI_HOMESCREEN_SCROLLING_WALLPAPER_SCROLL = "ui_homescreen_scrolling_wallpaper_scroll";
    public static final String SETTINGS_UI_DRAWER_SCROLLING_FADE_ADJACENT = "ui_drawer_scrolling_fade_adjacent";

    public final static int SORT_DEAFULT = 0;

    public final static String  SORT_CURRENT = "SORT_DEFAULT";

    private SPUtil() {
    }

    /**
     * Each of the three fields is checked on its own. The first call creates the instance, opens
     * the CONFIG file through EyesApplication.getInstance(), which must already exist, and creates
     * the editor. Later calls return the same object. The method is not synchronized.
     */
    public static SPUtil getInstant() {

        if (spUtil == null)
            spUtil = new SPUtil();

        if (sp == null)
            sp = EyesApplication.getInstance().getSharedPreferences(CONFIG, Context.MODE_MULTI_PROCESS);

        if (editor == null)
            editor = sp.edit();

        return spUtil;
    }

    /**
     * The runtime type selects the put method, and the value passes through toString first. For
     * example, Integer 5 becomes "5" and then putInt(key, 5). A null or any other type, such as
     * Double, matches no branch, so nothing is stored, but apply still runs. Returns the singleton
     * so calls can be chained.
     */
    public synchronized SPUtil saveToSp(String key, Object values) {

        if (values instanceof String) {
            editor.putString(key, values.toString());
        }

        if (values instanceof Boolean) {
            editor.putBoolean(key, Boolean.valueOf(values.toString()));
        }

        if (values instanceof Long) {
            editor.putLong(key, Long.valueOf(values.toString()));
        }

        if (values instanceof Float) {
            editor.putFloat(key, Float.valueOf(values.toString()));
        }

        if (values instanceof Integer) {
            editor.putInt(key, Integer.valueOf(values.toString()));
        }

        // apply updates the in-memory map at once and writes to disk in the background, without
        // returning a success flag.
        editor.apply();
        return spUtil;
    }

    /**
     * The goal argument both selects the getter and serves as the default when the key is absent.
     * A null goal, or one of a type other than the five, returns null. Callers must cast the
     * result. If the key holds a value of a different type than goal, SharedPreferences throws
     * ClassCastException.
     */
    public synchronized Object getFromSp(String key, Object goal) {


        Log.d("yyy","key = "+key);

        if (goal instanceof String) {
            Log.d("yyy","value is String");
            return sp.getString(key, (String) goal);
        }

        if (goal instanceof Boolean) {
            Log.d("yyy","value is boolean");
            return sp.getBoolean(key, (Boolean) goal);
        }

        if (goal instanceof Long) {
            return sp.getLong(key, (Long) goal);
        }

        if (goal instanceof Float) {
            return sp.getFloat(key, (Float) goal);
        }

        if (goal instanceof Integer) {
            return sp.getInt(key, (Integer) goal);
        }

        return null;
    }

    /**
     * Removes every key in the CONFIG file, not only those named here. commit writes synchronously
     * on the calling thread.
     */
    public void clearSp() {
        editor.clear();
        editor.commit();
    }

    /**
     * Reads from the system settings table instead of the preference file, with the class of
     * defaultValue selecting how the stored text is parsed. A defaultValue of any other class is
     * returned unchanged.
     */
    public Object getLastSettings(Context context, String key, Object defaultValue) {

        Object object = defaultValue;

        if (defaultValue instanceof String) {
            object = android.provider.Settings.System.getString(context.getContentResolver(), key);
            object = object == null ? defaultValue.toString() : object;
        }

        if (defaultValue instanceof Boolean) {
            object = android.provider.Settings.System.getString(context.getContentResolver(), key);
            // A stored "1" or "true" counts as true, and any other value, such as "0" or "false",
            // as false. Only an absent setting yields defaultValue.
            object = object == null ? (Boolean) defaultValue : "1".equals(object) || "true".equalsIgnoreCase((String) object);
        }

        if (defaultValue instanceof Long) {
            // The overload with a default returns that default when the setting is missing or
            // cannot be parsed as a number. The Float and Integer branches below behave the same
            // way.
            object = android.provider.Settings.System.getLong(context.getContentResolver(), key, Long.parseLong(defaultValue.toString()));
        }

        if (defaultValue instanceof Float) {
            object = android.provider.Settings.System.getFloat(context.getContentResolver(), key, Float.parseFloat(defaultValue.toString()));
        }

        if (defaultValue instanceof Integer) {
            object = android.provider.Settings.System.getInt(context.getContentResolver(), key, Integer.parseInt(defaultValue.toString()));
        }

        return object;
    }

    /**
     * Appends to the key rather than prefixing it. For example, "HISTORY" with isDouble true gives
     * "HISTORYHISTORY", and with false gives "HISTORYSINGGLE_".
     */
    public static String getKeyByMode(String key, boolean isDouble) {
        StringBuffer buffer = new StringBuffer(key);
        key = buffer.append(isDouble ? key : "SINGGLE_").toString();
        return key;
    }

}
