// Stand-in for the app-store update SDK's internal context holder (com.xiaomi.market.sdk.AppGlobal):
// the application context given to XiaomiUpdateAgent.update.
package com.xiaomi.market.sdk;

import android.content.Context;

class AppGlobal {

    private static Context sContext;

    static void setContext(Context context) {
        sContext = context;
    }

    static Context getContext() {
        return sContext;
    }
}
