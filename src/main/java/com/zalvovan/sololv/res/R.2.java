package com.zalvovan.sololv.res;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static final int app_name = 2131623971;
        public static final int facebook_application_id = 2131623993;
        public static final int game_view_content_description = 2131623998;
    }

    public static final class drawable {
        private drawable() { }

        public static final int push_icon = 2131165307;
    }

    public static final class xml {
        private xml() { }

        public static final int network_security_config = 2131820549;
    }

}
