// Stand-in for the statistics SDK (com.xiaomi.mistatistic.sdk.MiStatInterface). Instead of
// uploading, it keeps every recorded event and page view in memory, in call order, once
// initialize has been called; getRecords() reads them back.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MiStatInterface {

    private static final List<String> sRecords = new ArrayList<>();
    private static Context sContext;
    private static boolean sExceptionCatcher;
    private static String sCurrentPage;

    public static synchronized void initialize(Context context, String appId, String appKey, String channel) {
        sContext = context.getApplicationContext();
        sRecords.add("initialize " + appId + " " + channel);
    }

    public static synchronized void enableExceptionCatcher(boolean enable) {
        sExceptionCatcher = enable;
    }

    public static void recordCountEventAnonymous(String category, String key) {
        recordCountEventAnonymous(category, key, null);
    }

    public static synchronized void recordCountEventAnonymous(String category, String key, Map<String, String> params) {
        if (sContext == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("event ");
        sb.append(category == null ? "default" : category).append('/').append(key);
        if (params != null) {
            sb.append(' ').append(params);
        }
        sRecords.add(sb.toString());
    }

    public static synchronized void recordPageStart(Context context, String pageName) {
        if (sContext == null) {
            return;
        }
        sCurrentPage = context.getClass().getSimpleName() + ":" + pageName;
        sRecords.add("pageStart " + sCurrentPage);
    }

    public static synchronized void recordPageEnd() {
        if (sContext == null || sCurrentPage == null) {
            return;
        }
        sRecords.add("pageEnd " + sCurrentPage);
        sCurrentPage = null;
    }

    // The recorded calls, oldest first (what the real SDK would upload).
    public static synchronized List<String> getRecords() {
        return new ArrayList<>(sRecords);
    }
}
