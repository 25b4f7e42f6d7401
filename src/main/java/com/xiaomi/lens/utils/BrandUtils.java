package com.xiaomi.lens.utils;

/**
 * Tells which system the phone runs.
 */
public class BrandUtils {

    public static final String SYS_MIUI = "sys_miui";
    public static final String SYS_OTHER = "sys_other";

    public static class SystemInfo {
        private final String os;

        public SystemInfo(String os) {
            this.os = os;
        }

        public String getOs() {
            return os;
        }
    }

    /**
     * "sys_miui" when the MIUI version property is set, "sys_other" otherwise.
     */
    public static SystemInfo getSystemInfo() {
        String version = UiUtils.getSystemProperty("ro.miui.ui.version.name");
        if (!StringUtil.isEmpty(version)) {
            return new SystemInfo(SYS_MIUI);
        }
        return new SystemInfo(SYS_OTHER);
    }
}
