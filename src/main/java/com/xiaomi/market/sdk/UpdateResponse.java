/*
 * Mutable holder of update details, with public fields read and written directly.
 */
package com.xiaomi.market.sdk;

public class UpdateResponse {
    public String apkHash;
    public long apkSize;
    public long diffSize;
    public String path;
    public String updateLog;
    public int versionCode;
    public String versionName;
}
