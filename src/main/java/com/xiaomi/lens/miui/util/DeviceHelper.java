package com.xiaomi.lens.miui.util;

import miui.os.SystemProperties;

/**
 * 用于存储项目相关的属性
 */
public class DeviceHelper {

    // Needs specific declaration of unified UI effects.
    public static final boolean FEATURE_WHOLE_ANIM = SystemProperties.getBoolean("ro.sys.ft_whole_anim", true);
}
