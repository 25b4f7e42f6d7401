// Stand-in for the statistics SDK's HTTP call recorder (com.xiaomi.mistatistic.sdk.URLStatsRecorder):
// keeps the switch in memory; nothing is sent.
package com.xiaomi.mistatistic.sdk;

public class URLStatsRecorder {

    private static boolean sAutoRecord;

    public static void enableAutoRecord() {
        sAutoRecord = true;
    }

    public static boolean isAutoRecordEnabled() {
        return sAutoRecord;
    }
}
