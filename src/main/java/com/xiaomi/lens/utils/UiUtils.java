/*
 * Static helpers for the app's screen, touch, status bar, network and package queries, all kept on
 * one class with shared static state. init must run first: it fills the screen-size fields, the
 * density in mScale that dpToPixel uses, and the navigation bar flag. The touch helpers give
 * pressed feedback by tinting an image or shading a layout on down, and undoing it on up or
 * cancel. The find helpers look a view up under an Activity's decor view or under a ViewGroup, and
 * attach any listeners given. Several helpers read system properties or hidden window APIs and
 * fall back quietly when these are missing.
 */
package com.xiaomi.lens.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.R;
import com.xiaomi.lens.dialog.FeedbackDialogFragment;
import com.xiaomi.lens.model.MLRequest;
import com.xiaomi.lens.update.UpdateModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import miui.os.SystemProperties;

public class UiUtils {

    /**
     * Display density; it stays 1 until init runs, so dpToPixel returns plain dp values before
     * then.
     */
    private static float mScale = 1;

    /**
     * Always the shorter side of the real screen after init, whatever the orientation; the default
     * is kept until then.
     */
    public static int sWindowWidth = 720;
    public static int sWindowHeight = 1080;

    public static boolean hasNativageBar = false;//是否有导航条

    /**
     * The real size includes the system bars, while getSize gives only the usable area. For
     * example, a real 1080x2340 screen gives width 1080 and height 2340 whether it is held upright
     * or turned sideways.
     */
    public static void init(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);

        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);

        Constants.screenHeight = point.y;
        Constants.screenWidth = point.x;

        if (point.x < point.y) {
            sWindowWidth = point.x;
            sWindowHeight = point.y;
        } else {
            sWindowWidth = point.y;
            sWindowHeight = point.x;
        }

        mScale = context.getResources().getDisplayMetrics().density;
        //判断手机是否有navagation bar
        Point sizePoint = new Point();
        wm.getDefaultDisplay().getSize(sizePoint);
        // A usable height shorter than the real height is taken to mean a navigation bar takes up
        // space; in landscape the bar can sit at the side, so the heights may then match.
        hasNativageBar = !(point.y == sizePoint.y);
        Log.d("hasNativageBar = " + hasNativageBar);
    }

    public static void setScale(View v, float scale) {
        v.setScaleX(scale);
        v.setScaleY(scale);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Rounds the density to the nearest whole number; 2.75 gives int(3.25) = 3.
        return (int) (dm.density + 0.5f);
    }

    /**
     * On the main thread the runnable runs at once, before this returns; from any other thread it
     * is posted and runs later, so callers must not expect its result right after the call.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // The current thread is UI thread
            runnable.run();
        } else {
            EyesApplication.uiHandler.post(runnable);
        }
    }

    public static final String TAG = "MyPailitao";

    /**
     * Multiplied over the image's colours by addMask to darken it while pressed.
     */
    public static final int COLOR_HALF_TRAN = 0xBBCCCCCC;


    public static void addMask(ImageView imageView) {
        imageView.setColorFilter(COLOR_HALF_TRAN, PorterDuff.Mode.MULTIPLY);
    }

    public static void touchDown(ImageView view) {
        addMask(view);
    }

    /**
     * Resets the scale to 1 as well as clearing the tint, so it also undoes any scaling applied
     * elsewhere through setScale.
     */
    public static void touchUp(ImageView view) {
        setScale(view, 1.0f);
        view.clearColorFilter();
    }

    public static void commonTouch(ImageView view, MotionEvent motionEvent) {
        if (!view.isClickable() && view.isLongClickable()) {

        }
        // Only down, up and cancel change the look; move events leave the pressed tint as it is.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown(view);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            touchUp(view);
        }
    }

    /**
     * Views that are not ImageViews get no feedback.
     */
    public static void viewCommonTouch(View view, MotionEvent motionEvent) {
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            commonTouch(iv, motionEvent);
        }
    }

    /**
     * Shades the layout's background on down; up or cancel sets it to 0, replacing any background
     * colour the layout had before.
     */
    public static void layoutCommonTouch(ViewGroup layout, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            layout.setBackgroundColor(0x35000000);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            layout.setBackgroundColor(0);
        }
    }

    /**
     * The first argument must be an Activity or a ViewGroup, or rootview stays null when
     * findViewById is called. The view found must be a RelativeLayout for the cast to hold; null
     * listeners are skipped, leaving the old ones in place.
     */
    public static RelativeLayout findRelativeLayout(Object activityOrViewGroup, int id, View.OnClickListener listener, View.OnTouchListener touchListener) {
        ViewGroup rootview = null;
        if (activityOrViewGroup instanceof Activity) {
            Activity activity = (Activity) activityOrViewGroup;
            rootview = (ViewGroup) activity.getWindow().getDecorView();
        } else if (activityOrViewGroup instanceof ViewGroup) {
            rootview = (ViewGroup) activityOrViewGroup;
        }
        RelativeLayout layout = (RelativeLayout) rootview.findViewById(id);
        if (layout != null) {
            if (listener != null) {
                layout.setOnClickListener(listener);
            }
            if (touchListener != null) {
                layout.setOnTouchListener(touchListener);
            }
        }
        return layout;
    }

    /**
     * Same lookup as findRelativeLayout, but the view must be a Button.
     */
    public static Button findButton(Object activityOrViewGroup, int id, View.OnClickListener listener, View.OnTouchListener touchListener) {
        ViewGroup rootview = null;
        if (activityOrViewGroup instanceof Activity) {
            Activity activity = (Activity) activityOrViewGroup;
            rootview = (ViewGroup) activity.getWindow().getDecorView();
        } else if (activityOrViewGroup instanceof ViewGroup) {
            rootview = (ViewGroup) activityOrViewGroup;
        }
        Button btn = (Button) rootview.findViewById(id);
        if (btn != null) {
            if (listener != null) {
                btn.setOnClickListener(listener);
            }
            if (touchListener != null) {
                btn.setOnTouchListener(touchListener);
            }
        }
        return btn;
    }

    /**
     * From API 17 it compares the real and usable heights as init does; on older versions a bar is
     * assumed only when the device has neither a permanent menu key nor a back key.
     */
    public static boolean isNavigationBarShow(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            return realSize.y != size.y;
        } else {
            boolean menu = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (menu || back) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns 0 when no bar shows; otherwise it reads the platform's own navigation bar height
     * dimension in pixels.
     */
    public static int getNaviHeight(Activity activity) {
        int naviHeight = 0;
        if (isNavigationBarShow(activity)) {
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            naviHeight = resources.getDimensionPixelSize(resourceId);
        }
        return naviHeight;
    }

    /**
     * Uses the application instance, so no context is needed; false when there is no connectivity
     * service or no active network.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) EyesApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    public static RelativeLayout.LayoutParams getRelativeParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * The view must already have layout params, for example from being inflated into a parent,
     * since they are changed and set back.
     */
    public static void setViewH(View view, int h) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = h;
        view.setLayoutParams(lp);
    }

    public static void setViewWH(View view, int w, int h) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = w;
        lp.height = h;
        view.setLayoutParams(lp);
    }

    /**
     * 是否可以使用Android6.0+的状态栏黑色图标
     */
    public static boolean canUseAndroidStartusDarkMode() {
        boolean result = false;
        // The first character of the version value is dropped and the rest parsed as an integer; a
        // value like "X12" gives 12, which passes when the SDK is also 23 or higher. A missing
        // value, or one of one character, gives true.
        String version = UiUtils.getSystemProperty("ro.miui.ui.version.name");
        if (version != null && version.length() > 1) {
            int ver_code = Integer.valueOf(version.substring(1));
            if (ver_code >= 9 && android.os.Build.VERSION.SDK_INT >= 23) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Runs the getprop shell command and returns the first line it prints. Returns null if the
     * command can't run or prints nothing. The process is destroyed in finally, both on success
     * and on failure.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        java.lang.Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return line;
    }

    /**
     * 设置主题修改状态栏字体颜色
     */
    public static void setStatusBarDarkMode(boolean darkmode, Activity activity) {
        // The flag constant and the setExtraFlags method are found by reflection. The flag is
        // passed as the mask, so false writes 0 into that bit and clears it. Any failure, such as
        // the class not existing on the device, is printed and the call does nothing.
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            int darkModeFlag = 0;
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            extraFlagField.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setStatusBarDarkModeAndroid6(boolean darkmode, Activity activity) {
        if (darkmode) {
            Window window = activity.getWindow();
            // The window has to draw the system bar background and not be translucent, or the
            // light status bar flag has no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Only the light status bar bit is set, as the branch below clears just that one bit.
            window.getDecorView().setSystemUiVisibility(
                    window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            View decor = activity.getWindow().getDecorView();
            int ui = decor.getSystemUiVisibility();
            // Clears only the light status bar bit and keeps the other visibility flags.
            ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(ui);
        }
    }

    /**
     * Uses the given context; getApplicationName below reads the same label through the
     * application instance.
     */
    public static CharSequence getApplictionName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(context.getPackageManager());
    }

    /**
     * Returns null if the app's own package can't be found.
     */
    public static PackageInfo getPackInfo() {
        PackageInfo packInfo = null;
        try {
            Context context = EyesApplication.getInstance();
            packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo;
    }

    /**
     * The context must be an Activity, since it is cast to get the fragment manager. The current
     * request id from MLRequest is passed to the dialog, so the feedback refers to the latest
     * request.
     */
    public static void showFeedbackDialog(Context context) {
        String mRequestId = MLRequest.getRequestId();
        String mTitle = context.getResources().getString(R.string.dialog_title);
        String mHint = context.getResources().getString(R.string.content_indictor);
        FeedbackDialogFragment mFeedBackDlg = FeedbackDialogFragment.newInstance("", mRequestId, mTitle, mHint);
        mFeedBackDlg.show(((Activity)context).getFragmentManager(), "dialog");
    }

    /**
     * Dp转成像素
     *
     * @param dipValue dip值
     * @return 转换的像素值
     */
    public static int dpToPixel(float dipValue){
        // Rounds to the nearest pixel; with density 2.75, 16dp gives int(44 + 0.5) = 44.
        return (int)(mScale * dipValue + 0.5f);
    }
    /**
     * Logs at info level under TAG.
     */
    public static void Log(String text) {
        android.util.Log.i(TAG, text);
    }

    public static int getDimen(Context context, int id) {
        // getDimension returns pixels as a float, and the cast cuts off the fraction.
        return (int) context.getResources().getDimension(id);
    }

    /**
     * Scans every installed package and compares names without regard to case, stopping at the
     * first match.
     */
    public static boolean isAppInstalled(Context context,String packagename){
        boolean isInstalled = false;
        PackageManager pManager = context.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> pinfo = pManager.getInstalledPackages(0);
        for(PackageInfo info :pinfo){
            //循环判断是否存在指定包名
            if(info.packageName.equalsIgnoreCase(packagename)){
                isInstalled = true;
                break;
            }
        }
        return isInstalled;
    }

    public static boolean isNotchPhone() {
        // True only when the property equals 1; the default 0 applies when it is missing.
        if (1 == SystemProperties.getInt("ro.miui.notch", 0)) {
            return true;
        } else {
            return false;
        }
    }

    public static int getStatusBarHeight() {
        // The app's own dimension is the fallback, used when the platform has no status bar height
        // resource, since getIdentifier then returns 0.
        int result = EyesApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.dp_size_20);
        int resourceId = EyesApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = EyesApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Height of the bar above the camera preview, which is the status bar.
     */
    public static int getCameraTopBarHeight() {
        return getStatusBarHeight();
    }

    public static void installApk(Context context, String path) {
        // The path must be set on the shared UpdateModel before installApk, which works from that
        // stored path.
        UpdateModel.instance.setInstallPath(path);
        UpdateModel.instance.installApk();
    }

    /**
     * Same lookup as findRelativeLayout, but the view must be an ImageView.
     */
    public static ImageView findImage(Object activityOrViewGroup, int id, View.OnClickListener listener, View.OnTouchListener touchListener) {
        ViewGroup rootview = null;
        if (activityOrViewGroup instanceof Activity) {
            Activity activity = (Activity) activityOrViewGroup;
            rootview = (ViewGroup) activity.getWindow().getDecorView();
        } else if (activityOrViewGroup instanceof ViewGroup) {
            rootview = (ViewGroup) activityOrViewGroup;
        }
        ImageView image = (ImageView) rootview.findViewById(id);
        if (image != null) {
            if (listener != null) {
                image.setOnClickListener(listener);
            }
            if (touchListener != null) {
                image.setOnTouchListener(touchListener);
            }
        }
        return image;
    }

    /**
     * 刘海屏
     */
    public static boolean isLiuHaiScreen() {
        // Gives the same result as isNotchPhone.
        return isNotchPhone();
    }

    // Device checks by the code name in android.os.Build.DEVICE.
    public static final boolean IS_C3C = "c3c".equalsIgnoreCase(android.os.Build.DEVICE);
    public static final boolean IS_C3D = "c3d".equalsIgnoreCase(android.os.Build.DEVICE);
    public static final boolean IS_D1S = "d1s".equalsIgnoreCase(android.os.Build.DEVICE);

    /**
     * Unlike the constants above, which are fixed when the class loads, these compare the device
     * name again on every call.
     */
    public static boolean isE2Phone() {
        return "e2".equalsIgnoreCase(android.os.Build.DEVICE);
    }

    public static boolean isE6Phone() {
        return "e6".equalsIgnoreCase(android.os.Build.DEVICE);
    }

    /**
     * Needs no context, as it reads the label through the application instance.
     */
    public static CharSequence getApplicationName() {
        ApplicationInfo applicationInfo = EyesApplication.getInstance().getApplicationInfo();
        return applicationInfo.loadLabel(EyesApplication.getInstance().getPackageManager());
    }
}
