/*
 * Collects app-wide codes and settings as static fields: integer codes for contact-style fields
 * such as names, phone numbers, company and address, app modes, recognition states, server
 * environments, request codes, preference keys and server endpoint strings. Many fields are not
 * final, so code anywhere can change them at run time and every reader then sees the new value.
 * The annotation types are kept only at source level, carry no values and are gone after
 * compilation.
 */
package com.xiaomi.lens;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Constants {
	/**
	 * With the NAME, CELLPHONE, TELEPHONE, EMAIL, DEPARTMENT, TITLE, FAX, COMPANY, ZIP_CODE, URL,
	 * DATE and other field codes below, these use every value from 0 to 18. Each Chinese/English
	 * pair sits on adjacent numbers, such as COMPANY 0xc and 0xd, so a new field code needs a
	 * value outside that range.
	 */
	public static final int ADDRESS_CHINESE = 0xe;
	public static final int ADDRESS_ENGLISH = 0xf;
	public static final int ADDTIONAL_INFO_TYPE = 0x1;
	public static String ACTIVITY_LOG = "mi_lens_log";
	public static String OCR_LOG = "mi_ocr_log";
	public static final int APP_MODE_MULTIOBJECT = 0x0; //多物模式
	public static final int APP_MODE_POI = 0x1;
    public static final int APP_MODE_TRANSLATE = 0x2;

	public final static String BaiChuanPid =  "YOUR_BAICHUAN_PID";
	public final static String BaiChuanCompanyName =  "示例应用";
	public final static int CALLBACK_SUCCESS = 1;
	public final static int CALLBACK_DEBUG = 2;
	public final static int CALLBACK_ERROR = 3;
	public final static String COST_TIMER_TAG = "TIMER_TAG";
	public static final int COMPANY_CHINESE = 0xc;
	public static final int COMPANY_ENGLISH = 0xd;

	public static final int DEPARTMENT_CHINESE = 0x5;
	public static final int DEPARTMENT_ENGLISH = 0x6;

	public static final int EMAIL = 0x4;
	public static final String EXTRA_MILENS_ACTION = "android.intent.extras.MILENS_ACTION";

	public static final int FAX_NUM = 0x9;

	/**
	 * Both start at 0 and are plain mutable statics, so code that scales or divides by them has to
	 * handle 0 until some caller stores the real screen size.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static String HUDONG_BAIKE_URL = "http://www.baike.com/cwiki/AAAA&fr=51wnl";
	public static String GALLERY_IMG_PATH = "GALLERY_IMG_PATH";
	/**
	 * The three update URLs differ only in scheme and host and share the same path and query, so a
	 * change to either must be made to all three; the feedback, socket and statistic groups follow
	 * the same pattern.
	 */
	public static String UPDATE_TEST_URL = "https://demo-lens-service.example/file/updateclient?versionCode=80";
	public static String UPDATE_URL = "https://lens-service.example/file/updateclient?versionCode=80";
	public static String UPDATE_DEV_URL = "http://lens-service-dev.example/file/updateclient?versionCode=80";
	public static String FEEDBACK_URL = "https://lens-service.example/file/feedback";
	public static String STAGING_FEEDBACK_URL = "https://demo-lens-service.example/file/feedback";
	public static String DEV_FEEDBACK_URL = "https://lens-service-dev.example/file/feedback";
	public static String WEBSOCKET_STAGING_URL = "wss://demo-lens-service.example/api/v2/lens/image-tagging";

	public static String WEBSOCKET_PRODUCTION_URL = "wss://lens-service.example/api/v2/lens/image-tagging";
	public static String WEBSOCKET_DEV_URL = "ws://lens-service-dev.example/api/v2/lens/image-tagging";

	/**
	 * Each statistic URL ends with the data parameter and no value, so a caller builds a request
	 * by appending its payload to the string.
	 */
	public static String STATISTIC_STAGING_URL = "https://demo-lens-service.example/putpoint?data=";
	public static String STATISTIC_PRODUCTION_URL = "https://lens-service.example/putpoint?data=";
	public static String STATISTICT_DEV_URL = "https://lens-service-dev.example/putpoint?data=";

    public static String SEARCH_BAIDU_URI = "baidumap://map/geocoder?src=openApiDemo&address=AAAA";
    public static String SEARCH_GAODE_URI = "androidamap://keywordNavi?sourceApplication=softname&keyword=AAAA&style=2";
	public final static int NETWORK_TIMEOUT = 5;

	public final static String PAILITAO_FLAG = "PAILITAO_FLAG";

	public static String PREVIEW_DESCRIPTION_URL = "http://fds.example/appfile/config/config.json";

    public static final int MIUI_SYSTEM_SETTINGS_CODE = 1300;

	public static final int STATE_NONE = 0;
	public static final int STATE_FAST_RECOGNIZE = 1;
	public static final int STATE_FREEZE_RECOGNIZE = 2;
	public static final int STATE_DETAIL_RECOGNIZE = 3;
	public static boolean TEST_SERVER = false;

	public static final String NAME_SUMMARY = "NAME_SUMMARY";
	public static final int NAME_CHINESE = 0x0;
	public static final int NAME_ENGLISH = 0x1;
    /**
     * Defaults to true, but EyesApplication.onCreate sets it to false on every start.
     */
    public static boolean gEnableOpenCV = true;
    public static final String ACTION_XIAOAI_CONTROL = "android.media.action.XIAOAI_CONTROL";
	public static boolean gIsMultipleObjectDetect = false;

	public static final String JUST_NAME = "JUST_NAME";
	public static final int QQ_NUM = 0xb;
	public static final int POINT_COUNT = 200;
	public static final int QUERY_RECORD_COUNT_LIMIT = 22;

	public static final int MODE_CLOSE = 0;
	public static final int MODE_ALWAYS = 3;

	public static final int REQUEST_CAMERA_PERMISSION = 1;
	public static final int REQUEST_READ_WRITE_PERMISSION = 2;
    public static final int REQUEST_INSTALL_SHORTCUT = 6;

    public static final String SRE_SECRET = "1234";

	public static final String STORE_FOLDER = "Lens";

	/**
	 * Preference key under which EyesApplication looks up the server environment, falling back to
	 * SERVER_PRODUCT.
	 */
	public static final String SERVER_EVN = "SERVER_EVN";
	@Retention(RetentionPolicy.SOURCE)
	public static @interface SERVER_MODE{};
	/**
	 * SERVER_PRODUCT is 0, the same as the initial value of EyesApplication.mServerEvn, so
	 * isProductionServer reports true until setServerEvn stores another value.
	 */
	public static final int SERVER_PRODUCT = 0;
	public static final int SERVER_DEV = 1;
	public static final int SERVER_TEST = 2;
	public final static String SERVER_STAGING_DOMAIN = "demo-lens-service.example";
	public final static String SERVER_PRODUCTION_DOMAIN = "lens-service.example";
	public final static String SERVER_DEV_DOMAIN = "lens-service-dev.example";

	/**
	 * Preference keys for the scale factors that EyesApplication loads on its background thread,
	 * each defaulting to 1.0f.
	 */
	public final static String SCALE_X = "SCALE_X";
	public final static String SCALE_Y = "SCALE_Y";

	public final static String XIAOMI_LIB = "xiaomiLib";

	public final static int TELEPHONE_NUM = 0x3;
	public final static int CELLPHONE_NUM = 0x2;
	public final static int TITLE_CHINESE = 0x7;
	public final static int TITLE_ENGLISH = 0x8;
	public final static int WEIBO = 0xa;

	public final static float EDGE_RADIO = 0.1f;
	public final static String KEY_TRANSLATE_LANG = "translateLangKey";
	public final static String KEY_TIME_TRANSLATE_DES_LANG = "timeTranslateLang";
    public final static String KEY_TIME_SRC_LANG = "timeSrcTranslateLang";
	/**
	 * These private defaults equal entries 0 and 1 of languageCodes, zh-chs and en.
	 */
	private static final String LANGUAGE_DESC_DEFAULT = "zh-chs";
	private static final String LANGUAGE_SOURCE_DEFAULT = "en";
	@Retention(RetentionPolicy.SOURCE)
	public static @interface APP_MODE{};
    /**
     * languageNames and languageCodes are parallel arrays, index by index: entry 1 pairs 英文 with
     * en and entry 7 pairs 印地语 with hi, so adding or moving a language means editing both at the
     * same index; the Desc arrays hold the same lists. Unlike the other fields these four are
     * instance fields, so reading them needs a Constants object.
     */
    final String[] languageNames = new String[]{"简体中文", "英文", "法语", "德语",  "西班牙语", "日语", "韩语", "印地语"};
    final String[] languageCodes = new String[]{"zh-chs", "en", "fr", "de", "es", "ja", "ko", "hi"};
	final String[] languageDescNames = new String[]{"简体中文", "英文","法语", "德语",  "西班牙语", "日语","韩语", "印地语"};
    final String[] languageDescCodes = new String[]{"zh-chs", "en", "fr", "de", "es", "ja", "ko", "hi"};
	/**
	 * When true, EyesApplication.getScaleX and getScaleY return the history scale from MiLensModel
	 * instead of the live factors.
	 */
	public static boolean gIsRecordModel = false; // 是否为历史记录

	public final static int	HAS_DATA = 1;

	public static final int URL = 17;
    public static final int ZIP_CODE = 16;

    public final static String SHOW_HISTORY_GUIDE = "showHistoryGuide";

    public static final int DATE = 18;

    public static int MAIN_TAB = 0;

	@Retention(RetentionPolicy.SOURCE)
	public @interface ModelState{};

    public static final int UPLOAD_IMAGE_SIZE = 1200;

	public static final String UPGRADE_DB_VERSION = "1.0.0";
	/**
	 * Preference key: renaming the string leaves the flag stored under the old key unread, so the
	 * splash guide counts as not yet shown.
	 */
	public static final String KEY_SHOWED_SPLASH_GUIDE = "showSplashGuideE5";
	// Saved as true once the privacy (CTA) terms are accepted; miui.cta.CTAManager reads it too.
	public static final String KEY_CTA_ACCEPTED = "ctaAccepted";

}
