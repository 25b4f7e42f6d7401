// Stand-in for the app-store update SDK's internal logger (com.xiaomi.market.sdk.Log): writes to
// android.util.Log.
package com.xiaomi.market.sdk;

class Log {

    static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
