package com.zalvovan.sololv.res;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int push_icon = 2131165315;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_id = 2131623971;
        public static int app_name = 2131623972;
        public static int facebook_application_id = 2131624001;
        public static int game_view_content_description = 2131624006;
        public static int patch_download_channel_name = 2131624012;
        public static int patch_download_notification_text = 2131624013;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131820550;

        private xml() {
        }
    }
}
