/*
 * Maps a download or install error code to a short localized toast. The toast is posted to the
 * main thread, so callers on any thread can report a failure.
 */
package com.xiaomi.market.sdk;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

class DownloadInstallResultNotifier {
    public static final int ERROR_CONNECT_DOWNLOAD_MANAGER = -2;
    public static final int ERROR_SDCARD_NOT_AVAILABLE = -1;

    public static void notifyResult(int errorCode) {
        // Only the two codes above show a toast; others do nothing.
        switch (errorCode) {
            case ERROR_CONNECT_DOWNLOAD_MANAGER:
                showToast(R.string.xiaomi_update_sdk_connect_download_manager_fail);
                break;
            case ERROR_SDCARD_NOT_AVAILABLE:
                showToast(R.string.xiaomi_update_sdk_external_storage_unavailable);
                break;
            default:
                break;
        }
    }

    private static void showToast(final int resId) {
        // Posting to the main looper lets notifyResult run on a background thread; Toast needs a
        // looper thread, so showing it straight from a worker could throw.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Toast.makeText(AppGlobal.getContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
