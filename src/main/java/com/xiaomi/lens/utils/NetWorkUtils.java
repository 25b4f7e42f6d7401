package com.xiaomi.lens.utils;

public class NetWorkUtils {

    /**
     * True when the active network (wifi or mobile data) is available.
     */
    public static boolean checkWifiAndGPRS() {
        return UiUtils.isNetworkAvailable();
    }
}
