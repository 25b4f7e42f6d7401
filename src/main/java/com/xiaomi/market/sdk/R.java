package com.xiaomi.market.sdk;

public final class R {
    public static final class xml {
        public static final int xiaomi_update_sdk_file_paths = 2131034114;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296431;
        public static final int AppTheme = 2131296432;
    }

    public static final class string {
        public static final int app_name = 2131165280;
        public static final int xiaomi_update_sdk_bytes_unit = 2131165205;
        public static final int xiaomi_update_sdk_connect_download_manager_fail = 2131165206;
        public static final int xiaomi_update_sdk_dialog_message = 2131165207;
        public static final int xiaomi_update_sdk_dialog_message_diff = 2131165208;
        public static final int xiaomi_update_sdk_dialog_title = 2131165209;
        public static final int xiaomi_update_sdk_external_storage_unavailable = 2131165210;
        public static final int xiaomi_update_sdk_kilobytes_unit = 2131165211;
        public static final int xiaomi_update_sdk_megabytes_unit = 2131165212;
    }

    public static final class layout {
        public static final int main = 2130903155;
    }

    public static final class id {
        public static final int button = 2131558878;
    }
}
