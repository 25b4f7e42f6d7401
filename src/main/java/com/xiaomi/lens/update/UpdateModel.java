/*
 * Tracks the newest available app version from two sources, a store update agent and a JSON
 * endpoint, merging them into one UpdateInfo, and drives download and install of the apk.
 * checkUpdate starts both lookups; each posts an UpdateEvent on EventBus when it finds a version,
 * and only the server path can ask for a dialog. startDownloadApk either installs an existing
 * verified apk or hands the url to AppDownloadManager. installApk checks package name and
 * signatures, asks for install permission when needed and launches the system installer. State
 * lives in the single eager instance; the download id and ignore flags are kept through SPUtil.
 */
package com.xiaomi.lens.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import com.google.gson.Gson;
import com.xiaomi.lens.Constants;
import com.xiaomi.lens.EyesApplication;
import com.xiaomi.lens.events.Events;
import com.xiaomi.lens.update.data.UpdateInfo;
import com.xiaomi.lens.utils.AppDownloadManager;
import com.xiaomi.lens.utils.FileUtils;
import com.xiaomi.lens.utils.HttpUtils;
import com.xiaomi.lens.utils.Log;
import com.xiaomi.lens.utils.SPUtil;
import com.xiaomi.lens.utils.StringUtil;
import com.xiaomi.lens.utils.UiUtils;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.market.sdk.XiaomiUpdateListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UpdateModel {
    private static String TAG = "UpdateModel";
    /**
     * Created eagerly at class load; the private constructor reads the package info once.
     */
    public static UpdateModel instance = new UpdateModel();

    private static final String DOWNLOAD_ID_KEY = "downloadId";
    private static final String IGNORE_KEY = "ignoreTip";

    private UpdateInfo mUpdateInfo;
    private PackageInfo mPackInfo;
    private String mInstallPath;
    /**
     * True while mUpdateInfo came from the store agent rather than the server; it changes how
     * server results merge and how shouldShowDialog decides.
     */
    private boolean isXiaomiAppStroeUpdate;
    private boolean jumpToPermission = false; //是否跳转到设置应用安装权限了

    private UpdateModel() {
        mPackInfo = UiUtils.getPackInfo();
    }

    public void setInstallPath(String path) {
        mInstallPath = path;
    }

    public UpdateInfo getUpdateInfo() {
        return mUpdateInfo;
    }

    public List<String> getUpdateInfoContent() {
        return mUpdateInfo == null ? null : mUpdateInfo.updates;
    }

    public String getUpdateContentTitle() {
        return mUpdateInfo != null && !StringUtil.isEmpty(mUpdateInfo.title) ? mUpdateInfo.title : "";
    }

    public boolean isNewVersion() {
        return mUpdateInfo != null && mUpdateInfo.versionCode > 80;
    }

    public String packageVersion() {
        return mPackInfo != null && !StringUtil.isEmpty(mPackInfo.versionName) ? mPackInfo.versionName : "";
    }

    public String newVersionName() {
        return mUpdateInfo != null ? mUpdateInfo.versionName : "";
    }

    /**
     * Queries the store agent first, then, if the network is up, fetches the server JSON
     * asynchronously from the production or development url. On success the JSON is merged by
     * parseVersionInfo and an event is posted only if isNewVersion holds. The two results may
     * arrive in either order, so both callbacks check the info already held.
     */
    public void checkUpdate() {
        updateXiaomiAppStore(EyesApplication.getInstance());
        if (UiUtils.isNetworkAvailable()) {
            String updateUrl = EyesApplication.getInstance().isProductionServer() ? Constants.UPDATE_URL : Constants.UPDATE_DEV_URL;
            HttpUtils.getHttpTextAsyn(updateUrl, new HttpUtils.HttpTextAdapter(){
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "check update result = " + result);
                    parseVersionInfo(result);
                    if(UpdateModel.this.isNewVersion()){
                        EventBus.getDefault().post(new Events.UpdateEvent(true, UpdateModel.this.shouldShowDialog()));
                    }
                }
            });
        }
    }

    private void updateXiaomiAppStore(Context application) {
        // Registers and runs the store query only while the current info is not store-sourced;
        // once the store has supplied info, later calls skip it.
        if (!isXiaomiAppStroeUpdate) {
            // Turns off the agent's own popup so results arrive only through this listener.
            XiaomiUpdateAgent.setUpdateAutoPopup(false);
            XiaomiUpdateAgent.setUpdateListener(new XiaomiUpdateListener() {
                @Override
                public void onUpdateReturned(final int updateStatus, final UpdateResponse updateInfo) {
                    switch (updateStatus) {
                        // Only status 0 is acted on. The store replaces server-sourced info when
                        // its versionCode is equal or higher, and it clears the update lines
                        // because the store gives only a log. The store's apk path becomes the
                        // download url.
                        case 0:
                            if (mUpdateInfo == null) {
                                mUpdateInfo = new UpdateInfo();
                                mUpdateInfo.versionName = updateInfo.versionName;
                                mUpdateInfo.versionCode = updateInfo.versionCode;
                                mUpdateInfo.title = updateInfo.updateLog;
                                mUpdateInfo.url = updateInfo.path;
                                isXiaomiAppStroeUpdate = true;
                                // Posted with false, so a store result alone never requests the
                                // dialog.
                                EventBus.getDefault().post(new Events.UpdateEvent(true, false));
                            } else if (mUpdateInfo.versionCode <= updateInfo.versionCode) {
                                mUpdateInfo.versionCode = updateInfo.versionCode;
                                mUpdateInfo.versionName = updateInfo.versionName;
                                mUpdateInfo.title = updateInfo.updateLog;
                                mUpdateInfo.url = updateInfo.path;
                                mUpdateInfo.updates = null;
                                isXiaomiAppStroeUpdate = true;
                                EventBus.getDefault().post(new Events.UpdateEvent(true, false));
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            XiaomiUpdateAgent.update(application);
        }
    }

    /**
     * Store-sourced info needs a dialog only when minVersionCode is above 80; server info also
     * needs one when versionCode alone is above 80. Example: versionCode 85 with minVersionCode 0
     * gives true for server info and false for store info.
     */
    private boolean shouldShowDialog() {
        boolean need = false;
        if (mUpdateInfo != null) {
            if (isXiaomiAppStroeUpdate) {
                if (mUpdateInfo.minVersionCode > 0 && mUpdateInfo.minVersionCode > 80) {
                    need = true;
                }
            } else if (mUpdateInfo.minVersionCode > 0 && mUpdateInfo.minVersionCode > 80) {
                need = true;
            } else if (mUpdateInfo.versionCode > 80) {
                need = true;
            }
        }
        return need;
    }

    /**
     * With store info present, server info replaces it only when its versionCode is strictly
     * higher, which also marks the info as server-sourced; otherwise only a positive
     * minVersionCode is copied in. Example: store 90, server 90 with minimum 85 keeps the store
     * info with minimum 85, so shouldShowDialog returns true. Without store info the server info
     * replaces whatever was held.
     */
    private void parseVersionInfo(String strJson) {
        if (isXiaomiAppStroeUpdate && mUpdateInfo != null) {
            UpdateInfo info = new Gson().fromJson(strJson, UpdateInfo.class);
            if (info.versionCode > mUpdateInfo.versionCode) {
                mUpdateInfo = info;
                isXiaomiAppStroeUpdate = false;
            } else if (info.minVersionCode > 0) {
                mUpdateInfo.minVersionCode = info.minVersionCode;
            }
        } else {
            mUpdateInfo = new Gson().fromJson(strJson, UpdateInfo.class);
        }

    }

    /**
     * Names the file after the url's last path segment, so a url ending in /lens.apk gives dirPath
     * + "/lens.apk", and a url with no slash uses the whole url. mInstallPath is set before either
     * branch so installApk finds the file. Any exception, such as a null url, is only logged.
     */
    public void startDownloadApk() {
        if (mUpdateInfo == null) {
            Log.e(TAG, "start download apk error info null");
        }else{
            try {
                String url = mUpdateInfo.url;
                int pos = url.lastIndexOf("/");
                String writeFileName = url.substring(pos + 1);
                String dirPath = getApkPath();
                String path = dirPath + "/" + writeFileName;
                mInstallPath = path;

                // An existing file is reused only if it passes the package and signature check;
                // otherwise it is downloaded again to the same path.
                if (FileUtils.isExist(path) && checkAPKCanInstall(path)) {
                    installApk();
                } else {
                    AppDownloadManager.instance().downloadFile(mUpdateInfo.url, path, dirPath);
                }
            } catch (Exception e) {
                Log.e("updateModel error" + e);
            }
        }
    }

    /**
     * True only when the archive parses, has this app's package name and carries exactly the
     * installed app's signature set; any exception yields false.
     */
    private boolean checkAPKCanInstall(String path) {
        boolean canInstall = false;
        try {
            PackageManager pm = EyesApplication.getInstance().getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
            String packageName = EyesApplication.getInstance().getPackageName();
            if(info != null && packageName.equals(info.packageName)){
                PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                canInstall = sameSignatures(installed.signatures, info.signatures);
            }
        } catch (Exception e) {
        }
        return canInstall;
    }

    /**
     * Compared as sets, so order and duplicates do not matter; a null or empty array on either
     * side gives false.
     */
    private static boolean sameSignatures(Signature[] expected, Signature[] actual) {
        if (expected == null || actual == null || expected.length == 0 || actual.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(expected)).equals(new HashSet<Signature>(Arrays.asList(actual)));
    }

    /**
     * Creates the directory when absent; on any exception, such as no external files directory,
     * returns null.
     */
    private String getApkPath() {
        String path = null;
        File file;
        try {
            file = EyesApplication.getInstance().getExternalFilesDir("apk");
            path = file.getCanonicalPath();
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    /**
     * A missing path or failed check logs and deletes the file so it is not reused. From API 26,
     * if a live activity exists and the app may not request installs, the settings screen opens
     * instead and install stops; with no live activity that check is skipped.
     */
    public void installApk() {
        String path = mInstallPath;
        if (path == null || !checkAPKCanInstall(path)) {
            Log.e(TAG, "install apk error package check failed " + path);
            if (path != null) {
                new File(path).delete();
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            Activity live = EyesApplication.getInstance().getCurrentActivity();
            if (live != null && !live.isDestroyed()) {
                boolean canInstall = live.getPackageManager().canRequestPackageInstalls();
                if (!canInstall) {
                    startInstallPermissionSettingActivity();
                    return;
                }
            }
        }

        Context context = EyesApplication.getInstance();
        File apkFile = new File(path);
        // From API 24 a file uri cannot be handed to another app, so a FileProvider content uri
        // with read permission is used; older releases pass the file uri directly.
        if (Build.VERSION.SDK_INT >= 24) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // setFlags comes first because it replaces all flags; the addFlags call below then
            // adds the new-task flag without clearing this one.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = android.support.v4.content.FileProvider.getUriForFile(context, "com.xiaomi.lens.fileProvider", apkFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Needed because the activity is started from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @RequiresApi(value = 26)
    public void startInstallPermissionSettingActivity() {
        Activity activity = EyesApplication.getInstance().getCurrentActivity();
        if (activity == null || activity.isDestroyed()) return;
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        // Set only after the settings screen was started; stays true until setJumpToPermission
        // clears it.
        jumpToPermission = true;
    }

    public boolean isJumpToPermission() {
        return jumpToPermission;
    }

    public void setJumpToPermission(boolean jumpToPermission) {
        this.jumpToPermission = jumpToPermission;
    }

    public void saveDownloadIdToLocal(long downloadId) {
        SPUtil.getInstant().saveToSp(DOWNLOAD_ID_KEY, downloadId);
    }

    public long getDownloadIdFromLocal() {
        // Returns -1 when no id was saved.
        return (Long) SPUtil.getInstant().getFromSp(DOWNLOAD_ID_KEY, -1L);
    }

    public void saveIgnoreThisVersionAutoUpdate() {
        // One flag per version: versionCode 90 gives key "ignoreTip90"; with no info the bare
        // prefix is used.
        String key = IGNORE_KEY + (mUpdateInfo != null ? mUpdateInfo.versionCode : "");
        SPUtil.getInstant().saveToSp(key, true);
    }

    public boolean ignoreThisVersionAutoUpdate() {
        String key = IGNORE_KEY + (mUpdateInfo != null ? mUpdateInfo.versionCode : "");
        return (Boolean) SPUtil.getInstant().getFromSp(key, false);
    }
}
