package com.zalvovan.sololv;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 0x7f0c0000;
        public static int app_icon_round = 0x7f0c0001;
        public static int ic_launcher_background = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0003;
    }

    public static final class string {
        private string() {}
        public static int app_id = 0x7f0e0023;
        public static int app_name = 0x7f0e0024;
        public static int default_web_client_id = 0x7f0e003f;
        public static int facebook_application_id = 0x7f0e0041;
        public static int game_view_content_description = 0x7f0e0046;
        public static int gcm_defaultSenderId = 0x7f0e0047;
        public static int google_api_key = 0x7f0e0048;
        public static int google_app_id = 0x7f0e0049;
        public static int google_crash_reporting_api_key = 0x7f0e004a;
        public static int google_storage_bucket = 0x7f0e004b;
        public static int patch_download_channel_name = 0x7f0e004c;
        public static int patch_download_notification_text = 0x7f0e004d;
        public static int project_id = 0x7f0e004f;
    }

    public static final class style {
        private style() {}
        public static int BaseUnityTheme = 0x7f0f00a3;
        public static int UnityThemeSelector = 0x7f0f011b;
        public static int UnityThemeSelector_Translucent = 0x7f0f011c;
    }
}
