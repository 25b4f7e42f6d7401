// Stand-in for the app-store update SDK's agent (com.xiaomi.market.sdk.XiaomiUpdateAgent). The
// host has no app store, so the store holds no release of this app unless one is published with
// setStoreRelease (a test hook). update() compares that release with the installed version code
// and answers the listener asynchronously on the main looper: 0 when the store release is newer,
// STATUS_NO_UPDATE otherwise.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class XiaomiUpdateAgent {

    public static final int STATUS_UPDATE = 0;
    public static final int STATUS_NO_UPDATE = 1;

    private static boolean sUpdateAutoPopup = true;
    private static XiaomiUpdateListener sUpdateListener;
    private static UpdateResponse sStoreRelease;

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sUpdateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(XiaomiUpdateListener listener) {
        sUpdateListener = listener;
    }

    // Test hook: the release the store offers for this app; null means none.
    public static void setStoreRelease(UpdateResponse release) {
        sStoreRelease = release;
    }

    public static void update(Context context) {
        AppGlobal.setContext(context.getApplicationContext());
        int installedVersion = -1;
        try {
            installedVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("XiaomiUpdateAgent", "package not found: " + e);
        }
        final UpdateResponse release = sStoreRelease;
        final int status = (release != null && release.versionCode > installedVersion)
                ? STATUS_UPDATE : STATUS_NO_UPDATE;
        final XiaomiUpdateListener listener = sUpdateListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(status, status == STATUS_UPDATE ? release : null);
                }
            }
        });
    }
}
