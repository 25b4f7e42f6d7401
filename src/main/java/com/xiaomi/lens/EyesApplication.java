/*
 * Serves as the application delegate built by MiuiApplication. onCreate starts a background
 * HandlerThread, registers for activity lifecycle callbacks and loads settings. Once the privacy
 * terms are accepted it also starts statistics and a config download, and it then queues loading
 * of the stored scale factors. Most state is static, such as the handlers, socket bitmap, scale
 * factors, intent source and server environment, so other classes use it through static accessors.
 * The lifecycle callbacks remember the resumed activity and finish search-result and login screens
 * that stop while the app is in the background.
 */
package com.xiaomi.lens;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Size;

import com.ali.auth.third.ui.LoginActivity;
import com.alibaba.imagesearch.ui.SearchResultActivity;
import com.xiaomi.lens.manager.LensCTAManager;
import com.xiaomi.lens.model.HttpDownloadConfigModel;
import com.xiaomi.lens.model.HttpStatisticManager;
import com.xiaomi.lens.model.MiLensModel;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.utils.SystemTools;
import com.xiaomi.lens.utils.UiUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

import miui.external.ApplicationDelegate;

public class EyesApplication extends ApplicationDelegate implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "EyesApplication";

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static EyesApplication app;
    /**
     * Null until onCreate; tasks posted to it run in order on one background thread.
     */
    public static Handler bgHandler;
    /**
     * Handler() binds to the looper of the thread that first loads this class and throws if that
     * thread has none.
     */
    public static Handler uiHandler = new Handler();

    public static Bitmap socketBitmap;
    public static Size mRequestPreviewSize;
    // Camera aspect ratio setting; 5 means the preview keeps the layout as inflated.
    public static int gCameraRatio = 0;

    public static int INTENT_FROM = GlobalSettings.INTENT_FROM_CODE.FROM_LENS_APP;
    public static boolean isStasticInit = false;
    /**
     * Both stay at 1.0f until the task posted by getScaleXY has loaded the stored values, so reads
     * right after startup may still see 1.0f.
     */
    public static float mScaleX = 1.0f;
    public static float mScaleY = 1.0f;
    /**
     * Set on each resume and cleared on each destroy.
     */
    private Activity mCurrentActivity;
    public boolean isFullScreenDevice;
    public static String mCurPhoneType = null;
    /**
     * 0 is SERVER_PRODUCT.
     */
    private static int mServerEvn = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // Must come before getScaleXY, which posts to bgHandler and would throw on a null handler.
        initBgHandler();
        app.registerActivityLifecycleCallbacks(this);
        initData();
        MiLensModel.instance();
        // Overrides the default in Constants on every start.
        Constants.gEnableOpenCV = false;

        getScaleXY();
        setFullScreenDevice();
    }

    public void initData() {
        //if agree the privacy strategy, initialize statics
        LensCTAManager lensCTAManager = LensCTAManager.getInstance();
        // Without acceptance, statistics and the config download are skipped and isStasticInit
        // stays false.
        if (lensCTAManager.isAccepted()) {
            Statistics.initialize(this);
            HttpStatisticManager.getInstance().init();
            // Each call starts a new thread for the download rather than using bgHandler.
            new Thread(runnableDownloadConfig).start();
            isStasticInit = true;
        }

        UiUtils.init(this);
        initPhontType();

        if (!Constants.XIAOMI_LIB.equals(Constants.XIAOMI_LIB)) {
            mServerEvn = (int) SPUtil.getInstant().getFromSp(Constants.SERVER_EVN, Constants.SERVER_PRODUCT);
        }
    }

    Runnable runnableDownloadConfig = new Runnable() {
        @Override
        public void run() {
            HttpDownloadConfigModel.downloadConfigFile(Constants.PREVIEW_DESCRIPTION_URL, EyesApplication.this);
        }
    };

    /**
     * Null before the first resume and after any activity is destroyed.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    private void initPhontType()
    {
        mCurPhoneType = SystemTools.getSystemModel();
        Log.i(TAG, "mCurPhoneType==" + mCurPhoneType);
    }
    public static int getServerEvn() {
        return mServerEvn;
    }

    /**
     * Only changes the in-memory value.
     */
    public static void setServerEvn(int serverEvn) {
        mServerEvn = serverEvn;
    }

    private void initBgHandler() {
        HandlerThread bgThread = new HandlerThread("backgroundThread");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
    }

    private void getScaleXY() {
        // Preferences are read off the main thread; each missing key falls back to 1.0f.
        bgHandler.post(new Runnable() {
            @Override
            public void run() {
                setScaleX((float) SPUtil.getInstant().getFromSp(Constants.SCALE_X, 1.0f));
                setScaleY((float) SPUtil.getInstant().getFromSp(Constants.SCALE_Y, 1.0f));

            }
        });
    }

    public boolean isFullScreenDevice(){
       return isFullScreenDevice;
    }
    public void setFullScreenDevice(){
        // A missing setting reads as 0, which counts as not full screen.
        isFullScreenDevice =  Settings.Global.getInt(getContentResolver(), "force_fsg_nav_bar", 0) != 0 ;
    }
    /**
     * Reads /proc/cpuinfo and checks only its last line: if that line contains either of the two
     * chip names listed, the result is true, otherwise false; an empty file or any read error also
     * gives false.
     */
    private boolean isHiEndCPU() {
        boolean isHiEndCpu = false;
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text, llText = "", preText = "";
            text = br.readLine();
            if (text != null) {
                preText = text;
                // Each pass overwrites preText, so when readLine returns null it holds the final
                // line, or the first line when the file has only one.
                while (true) {
                    text = br.readLine();
                    if (text == null) break;
                    preText = text;
                }
                llText = preText;
                if (llText.contains("SDM845") || llText.contains("MSM8998")) {
                    isHiEndCpu = true;
                }
            }
            fr.close();
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isHiEndCpu;
    }

    public static synchronized EyesApplication getInstance() {
        return app;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stopped search-result or login screen is finished only when the process is no longer
        // foreground, so stopping behind another screen of this app keeps it.
        if ((activity instanceof SearchResultActivity || activity instanceof LoginActivity) && !isRunningForeground()) {
            activity.finish();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference whichever activity is destroyed.
        mCurrentActivity = null;

    }
    /**
     * True only when some running process has foreground importance and the same process name as
     * this app; any exception, such as a null process list, gives false.
     */
    public boolean isRunningForeground () {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            //判断程序是否在栈顶
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (appProcess.processName.equals(getApplicationInfo().processName)) {
                        Log.d(TAG, "EntryActivity isRunningForeGround");
                        return true;
                    }
                }
            }
            Log.d(TAG, "EntryActivity isRunningBackGround");
            return false;
        } catch (Exception e) {
        }

        return false;

    }

    /**
     * True for the default environment value 0.
     */
    public boolean isProductionServer() {
        return mServerEvn == Constants.SERVER_PRODUCT;
    }

    public static Bitmap getSocketBitmap() {
        return socketBitmap;
    }

    public static void setSocketBitmap(Bitmap socketBitmap) {
        EyesApplication.socketBitmap = socketBitmap;
    }

    public static int getIntentFrom() {
        return INTENT_FROM;
    }

    public static void setIntentFrom(int intentFrom) {
        INTENT_FROM = intentFrom;
    }

    /**
     * In record mode the history scale from MiLensModel wins, so setScaleX has no visible effect
     * until gIsRecordModel is false again.
     */
    public static float getScaleX() {
        if (!Constants.gIsRecordModel) {
            return mScaleX;
        } else {
            return MiLensModel.instance().getHistoryScaleX();
        }
    }

    public static void setScaleX(float scaleX) {
        mScaleX = scaleX;
    }

    public static float getScaleY() {
        if (!Constants.gIsRecordModel) {
            return mScaleY;
        } else {
            return MiLensModel.instance().getHistoryScaleY();
        }
    }

    public static void setScaleY(float scaleY) {
        mScaleY = scaleY;
    }

}
