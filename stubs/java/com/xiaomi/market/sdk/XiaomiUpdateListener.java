// Stand-in for the app-store update SDK's callback (com.xiaomi.market.sdk.XiaomiUpdateListener).
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {
    // updateStatus 0 means a newer version is in the store, described by updateInfo.
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
