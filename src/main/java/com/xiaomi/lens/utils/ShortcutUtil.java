/*
 * Adds a home-screen shortcut that opens MLMainActivity, checks whether it is already present, and
 * manages the install-shortcut permission. The public addShortcut first asks isShortcutAdded, then
 * reads the app-op state through reflection in checkPermission. If allowed, it adds the shortcut
 * right away. If the state is 4 or 5, it requests the permission with noteOp and adds the shortcut
 * if that succeeds. In every other case it shows a dialog that leads to the app's settings page.
 * The static dialog field is shared across calls so that only one such dialog is tracked at a
 * time. Each outcome is reported by a Toast and logged through Statistics events.
 */
package com.xiaomi.lens.utils;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.xiaomi.lens.MLMainActivity;
import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;

import java.lang.reflect.Method;
import java.util.List;

import miui.app.AlertDialog;

public class ShortcutUtil {
    private final static String TAG = "ShortcutUtil";

    /**
     * Holds the dialog while it is shown. showDialog uses it to avoid opening a second one.
     */
    private static Dialog mShortcutPermisionDialog = null;

    /**
     * Whether onCancelListener is null chooses which failure Toast text appears. The listener is
     * called with a null dialog when the runtime request is refused, and with the dialog when the
     * user presses cancel.
     */
    @SuppressLint("NewApi")
    public static void addShortcut(final Context context,final DialogInterface.OnCancelListener
            onCancelListener) {
        // Returns early when a shortcut already exists, so no duplicate is requested.
        if (isShortcutAdded(context)) {
            Toast.makeText(context, "已添加，可到桌面查看", Toast.LENGTH_SHORT).show();
            return;
        }

        // When reflection fails, checkPermission returns 2, which equals
        // AppOpsManager.MODE_ERRORED. That value matches neither of the first two branches, so it
        // leads to the settings dialog.
        int result = checkPermission(context);

        if (result == AppOpsManager.MODE_ALLOWED) {
            if (addShortcut(context)) {
                Toast.makeText(context, "已添加，可到桌面查看", Toast.LENGTH_SHORT).show();
            } else {
                if (onCancelListener != null) {
                    Toast.makeText(context, "添加失败，可在右上角关于中重新添加", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "添加失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (result == 4 || result == 5) {
            // the permission can still be requested at runtime
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (requstPermission(context)) {
                        Statistics.eventFromAndType("ShortcutRequestAllowed");
                        if (addShortcut(context)) {
                            Toast.makeText(context, "已添加，可到桌面查看", Toast.LENGTH_SHORT).show();
                        } else {
                            if (onCancelListener != null) {
                                Toast.makeText(context, "添加失败，可在右上角关于中重新添加", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "添加失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Statistics.eventFromAndType("ShortcutRequestNotAllowed");
                        if(onCancelListener != null){
                            onCancelListener.onCancel(null);
                        }
                    }
                }
            }, 100);
        } else {
            showDialog(context, onCancelListener);
        }
    }

    /**
     * check permission
     */
    private static int checkPermission(Context context) {
        // This value is returned unchanged if any reflective step throws.
        int ret = 2;
        AppOpsManager appOpsManager = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);

        try {
            Class<?> appOpsManagerClass = Class
                    .forName("android.app.AppOpsManager");
            // checkOp(int op, int uid, String package) is looked up by name and parameter types. A
            // missing method, access failure or bad cast is caught and logged.
            Class<?>[] paramTypes = { int.class, int.class, String.class };
            Method method = appOpsManagerClass
                    .getDeclaredMethod("checkOp", paramTypes);
            method.setAccessible(true);
            // 10017 is the op code of the shortcut-install permission
            Integer integer = (Integer) method.invoke(appOpsManager, 10017,
                    Binder.getCallingUid(), context.getPackageName());
            ret = integer.intValue();
        } catch (Exception e) {
            Log.d(TAG, "check permission error:" + e.toString());
        }

        return ret;
    }

    /**
     * Uses noteOp instead of checkOp, which can make the system prompt the user. It returns true
     * only for a result of MODE_ALLOWED. Any exception returns false.
     */
    private static boolean requstPermission(Context context) {
        boolean ret = false;
        AppOpsManager appOpsManager = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        Class<?> appOpsManagerClass;
        try {
            appOpsManagerClass = Class
                    .forName("android.app.AppOpsManager");
            // Logged before the noteOp lookup, so this event is counted even when the reflection
            // that follows fails.
            Statistics.eventFromAndType("ShortcutRequestShow");
            Class<?>[] paramTypes = { int.class, int.class, String.class };
            Method method = appOpsManagerClass
                    .getDeclaredMethod("noteOp", paramTypes);
            method.setAccessible(true);
            int granted =  (Integer) method.invoke(appOpsManager, 10017,
                    Binder.getCallingUid(), context.getPackageName());
            ret = (granted == AppOpsManager.MODE_ALLOWED ? true : false);
        } catch (Exception e) {
            Log.d(TAG, "check permission error:" + e.toString());
        }

        return ret;
    }


    /**
     * On API levels above N_MR1 with pin support, this asks the launcher to pin a shortcut with id
     * "milens" and returns requestPinShortcut's result. The user can still decline after a true
     * result. Otherwise it sends the legacy INSTALL_SHORTCUT broadcast and always returns true, so
     * the caller's failure Toast can appear only on the pinning path.
     */
    @SuppressLint("NewApi")
    private static boolean addShortcut(Context context) {
        Bitmap mLauncherBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.ic_launcher);

        Intent shortcutIntent = new Intent(context, MLMainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.N_MR1){
            ShortcutManager mShortcutManager = context.getSystemService(ShortcutManager.class);
            if (mShortcutManager.isRequestPinShortcutSupported()) {
                // The id "milens" must match the id that isShortcutAdded looks for.
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(context, "milens"

                        ).setIcon(Icon.createWithBitmap(mLauncherBitmap)).setShortLabel(context.getResources().getString(R.string.app_name))
                        .setIntent(shortcutIntent)
                        .setActivity(new ComponentName(context, MLMainActivity.class)).build();
                // Passing a null IntentSender means no callback reports whether the user accepted.
                return mShortcutManager.requestPinShortcut(pinShortcutInfo, null);
            }
        }
        // fall back to the legacy launcher broadcast
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,mLauncherBitmap);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.getApplicationContext().sendBroadcast(addIntent);
        return true;
    }

    /**
     * On API 25 and above, this scans the app's own pinned shortcuts for the id "milens". Below
     * that, it queries the launcher's favorites provider for a row whose title equals app_name. A
     * null cursor counts as not added.
     */
    public static boolean isShortcutAdded(Context act) {
        // If above api 25, we use ShortcutManager to get Pinned Shortcuts.
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutManager shortcutManager =
                    (ShortcutManager) act.getSystemService(Context.SHORTCUT_SERVICE);

            for (ShortcutInfo shortcutInfo : shortcutManager.getPinnedShortcuts()) {
                if (TextUtils.equals("milens", shortcutInfo.getId())) {
                    return true;
                }
            }
            return false;
        } else {
            ContentResolver cr = act.getContentResolver();
            String AUTHORITY = getAuthorityFromPermissionDefault(act);
            Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
            Cursor c = cr.query(CONTENT_URI, null, "title=?", new String[]{act.getString(
                    R.string.app_name)}, null);
            boolean added = c != null && c.getCount() > 0;
            if (c != null) {
                c.close();
            }
            return added;
        }
    }

    /**
     * Walks every installed package's content providers and returns the first authority whose read
     * or write permission is the launcher READ_SETTINGS permission and that contains one of three
     * launcher settings fragments. For example, "com.android.launcher2.settings" matches
     * ".launcher2.settings". Returns "" when nothing matches or an exception is thrown.
     */
    private static String getAuthorityFromPermissionDefault(Context context) {
        try {
            String permission = "com.android.launcher.permission.READ_SETTINGS";
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packs == null)
                return "";
            for (PackageInfo pack : packs) {
                ProviderInfo[] providers = pack.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)) {
                            String auth = provider.authority;
                            if (TextUtils.isEmpty(auth))
                                continue;
                            if (auth.contains(".launcher.settings")
                                    || auth.contains(".twlauncher.settings")
                                    || auth.contains(".launcher2.settings")) {
                                return auth;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns at once while a previous dialog is still showing. Otherwise it builds a dialog whose
     * positive button opens this app's details page and whose negative button forwards the cancel
     * to the listener.
     */
    private static void showDialog(final Context context,final DialogInterface.OnCancelListener onCancelListener) {
        if (mShortcutPermisionDialog != null && mShortcutPermisionDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("授权管理");
        builder.setMessage("添加到桌面需要您开启智能识物的“添加快捷方式”授权。\n请前往设置中开启。");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons clear the field, and so does any other dismissal (see below).
                mShortcutPermisionDialog = null;
                Intent dialogIntent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                // A "package" URI with this app's name makes the settings screen open this app's
                // own details page.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);

                dialogIntent.setData(uri);
                context.startActivity(dialogIntent);
                Statistics.eventFromAndType("ShortcutPermissionInfoGotoSetup");
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShortcutPermisionDialog = null;
                if (onCancelListener != null) {
                    // The listener receives the real dialog here, unlike the null passed after a
                    // refused runtime request.
                    onCancelListener.onCancel(dialog);
                }
                Statistics.eventFromAndType("ShortcutPermissionInfoCancel");
            }
        });

        AlertDialog shortcutPermisionDialog = builder.create();
        // Back or an outside tap also drops the reference, so the activity is not kept.
        shortcutPermisionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mShortcutPermisionDialog = null;
            }
        });
        shortcutPermisionDialog.show();
        // The field is set only after show returns. If show throws, the field keeps its earlier
        // value.
        mShortcutPermisionDialog = shortcutPermisionDialog;
        Statistics.eventFromAndType("ShortcutPermissionInfoShow");

    }
}
