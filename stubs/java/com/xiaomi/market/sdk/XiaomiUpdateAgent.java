// Stand-in for the app-store update SDK's agent (com.xiaomi.market.sdk.XiaomiUpdateAgent). The
// host has no app store, so update() always answers the listener "no update", asynchronously on
// the main looper, as the store's agent answers.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XiaomiUpdateAgent {

    public static final int STATUS_NO_UPDATE = 1;

    private static boolean sUpdateAutoPopup = true;
    private static XiaomiUpdateListener sUpdateListener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sUpdateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(XiaomiUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void update(Context context) {
        AppGlobal.setContext(context.getApplicationContext());
        final XiaomiUpdateListener listener = sUpdateListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(STATUS_NO_UPDATE, null);
                }
            }
        });
    }
}
