/*
 * Applies a binary patch through a native JNI routine; tryLoadLibrary must return true before
 * patch is called, or the native call fails.
 */
package com.xiaomi.market.sdk;

public class Patcher {
    private static final String LIBRARY_NAME = "sdk_patcher_jni";
    private static final String TAG = "MarketPatcher";

    public static boolean tryLoadLibrary() {
        try {
            System.loadLibrary(LIBRARY_NAME);
            return true;
        } catch (Throwable e) {
            // Catching Throwable covers UnsatisfiedLinkError, so a missing library gives false
            // instead of a crash.
            Log.e(TAG, "load patcher library failed : " + e.toString());
            return false;
        }
    }

    public static int patch(String oldFilePath, String newFilePath, String patchFilePath) {
        return new Patcher().applyPatch(oldFilePath, newFilePath, patchFilePath);
    }

    public native int applyPatch(String oldFile, String newFile, String diffFile);
}
