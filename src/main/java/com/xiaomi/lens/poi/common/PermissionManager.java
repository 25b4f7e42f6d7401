/*
 * Static helpers for runtime permission checks and requests on Android M and later; below M the
 * checks report granted and the request methods do nothing. Per-permission flags are kept in the
 * "lens_permission" shared preferences: a "_Requested" flag records that location was asked for,
 * and a "_NotNotify" flag sends camera requests straight to settings. When a request can no longer
 * be shown, startPermissionActivity opens a permission settings screen for this app, using a
 * vendor intent when BrandUtils reports the matching system.
 */
package com.xiaomi.lens.poi.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.xiaomi.lens.Constants;
import com.xiaomi.lens.utils.BrandUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    public interface rejectListener{
        public void onReject();
    }
    public static final String LNES_PERMISSION = "lens_permission";

    /**
     * Collects whichever of fine and coarse location are missing; nothing happens when both are
     * granted.
     */
    public static void requestLocationPermission(Activity activity, int requestCode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> arrPermission = new ArrayList<>();
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                arrPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                arrPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if(arrPermission.size() > 0) {
                // already asked and denied for good: send the user to the settings screen
                if( getPermissionRequested(activity, Manifest.permission.ACCESS_FINE_LOCATION) && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                    startPermissionActivity(activity);
                }else {
                    String[] permissions = arrPermission.toArray(new String[arrPermission.size()]);
                    activity.requestPermissions(permissions, requestCode);
                    // Recorded after asking, so a later call can tell a lasting denial (flag set,
                    // no rationale) from a first request, where the rationale call also returns
                    // false.
                    setPermissionRequested(activity, Manifest.permission.ACCESS_FINE_LOCATION, true);
                }
            }
        }
    }

    /**
     * Returns false if either location permission is missing, and true below M.
     */
    public static boolean isLocationPermissionGranted(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> arrPermission = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                arrPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                arrPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if(arrPermission.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for camera and storage together; if the camera's "_NotNotify" flag is set it opens
     * settings instead, even when a dialog could still be shown.
     */
    public static void requestCameraPermission(Activity activity, int requestCode, rejectListener rejectListener){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> arrPermission = new ArrayList<>();
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    arrPermission.add(Manifest.permission.CAMERA);
                }
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    arrPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if(arrPermission.size() > 0) {
                    if(getNotNofity(activity, Manifest.permission.CAMERA)){
                        startPermissionActivity(activity);
                    }else {
                        String[] permissions = arrPermission.toArray(new String[arrPermission.size()]);
                        activity.requestPermissions(permissions, requestCode);
                    }
                }
            }
    }

    /**
     * Same check for CALL_PHONE alone.
     */
    public static boolean isCallPermissionGranted(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> arrPermission = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                arrPermission.add(Manifest.permission.CALL_PHONE);
            }
            if(arrPermission.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * On the matching vendor system the editor intent starts only if some activity resolves it,
     * otherwise nothing happens; other systems open this package's app details screen. Both paths
     * report back under Constants.MIUI_SYSTEM_SETTINGS_CODE.
     */
    public static void startPermissionActivity(Activity activity) {
        if(BrandUtils.getSystemInfo().getOs().equals("sys_miui")) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", activity.getPackageName());
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                activity.startActivityForResult(intent, Constants.MIUI_SYSTEM_SETTINGS_CODE);
            }
        }else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, Constants.MIUI_SYSTEM_SETTINGS_CODE);
        }

    }

    /**
     * Keys are the permission name plus a suffix and read false until written; the setters use
     * commit, which writes synchronously.
     */
    public static boolean getNotNofity(Activity activity, String permission){
        SharedPreferences sp = activity.getSharedPreferences(LNES_PERMISSION, Context.MODE_PRIVATE);
        String perKey = permission + "_NotNotify";
        return sp.getBoolean(perKey, false);
    }

    public static void setNotNofity(Activity activity, String permission, boolean isNotNofity){
        SharedPreferences sp = activity.getSharedPreferences(LNES_PERMISSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String perKey = permission + "_NotNotify";
        editor.putBoolean(perKey, isNotNofity);
        editor.commit();
    }

    public static boolean getPermissionRequested(Activity activity, String permission){
        SharedPreferences sp = activity.getSharedPreferences(LNES_PERMISSION, Context.MODE_PRIVATE);
        String perKey = permission + "_Requested";
        return sp.getBoolean(perKey, false);
    }

    public static void setPermissionRequested(Activity activity, String permission, boolean isRequested){
        SharedPreferences sp = activity.getSharedPreferences(LNES_PERMISSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String perKey = permission + "_Requested";
        editor.putBoolean(perKey, isRequested);
        editor.commit();
    }

    /**
     * True before the first recorded request or when the system asks for a rationale; false only
     * after a recorded request that the system will no longer prompt for.
     */
    public static boolean shouldShowRationale(Activity activity, String permission){
        if(!getPermissionRequested(activity, permission) || activity.shouldShowRequestPermissionRationale(permission)){
            return true;
        }
        return false;
    }

}
