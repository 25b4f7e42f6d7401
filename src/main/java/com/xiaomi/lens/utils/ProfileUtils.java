/*
 * Times the steps of one operation and logs them under a tag. markStart resets the clock, each
 * markEvent logs the time since the previous mark, and markStop logs the total since markStart.
 * Every method does nothing when the profile was created disabled.
 */
package com.xiaomi.lens.utils;

public class ProfileUtils {
    private String mTag = "ProfileUtils";
    private long mStartTime;
    private long mLastEventTime;
    private volatile boolean mEnabled;

    public static ProfileUtils createProfile(String tag, boolean enabled) {
        ProfileUtils utils = new ProfileUtils();
        utils.mTag = tag;
        utils.mEnabled = enabled;
        return utils;
    }

    public void markStart() {
        if (mEnabled) {
            mStartTime = System.currentTimeMillis();
            mLastEventTime = mStartTime;
            Log.profile(mTag, "开始计时");
        }
    }

    public void markEvent(String message) {
        markEvent(message, null);
    }

    public void markEvent(String message, String msg2) {
        if (mEnabled) {
            long now = System.currentTimeMillis();
            long time = now - mLastEventTime;
            // Clamps the interval to 0 when the wall clock moved backwards between marks.
            if (time < 0) {
                time = 0;
            }
            mLastEventTime = now;

            Log.profile(mTag, message + (msg2 == null ? "" : " " + msg2) + "[use time: " + time + "]");
        }
    }

    public void markStop(String message) {
        if (mEnabled) {
            long now = System.currentTimeMillis();
            long time = now - mStartTime;
            // Resetting the start time means a later markStop measures from this stop, without
            // another markStart.
            mStartTime = now;

            Log.profile(mTag, "====== " + message + "[total time: " + time + "] =====");
        }
    }
}
