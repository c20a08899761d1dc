package com.galvolor.taldenia.boxing;

public final class R {

    private R() { }

    public static final class color {
        public static int ic_launcher_background = 0x7f060072;
        private color() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_NoActionBar = 0x7f12000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000d;
        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int network_security_config = 0x7f14000b;
        public static int data_extraction_rules = 0x7f140002;
        public static int file_paths = 0x7f140003;
        public static int config = 0x7f140001;
        private xml() { }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800ad;
        public static int splash = 0x7f08010c;
        public static int ic_launcher_foreground = 0x7f0800ae;
        public static int ic_nav_games = 0x7f0800b7;
        public static int ic_nav_records = 0x7f0800b8;
        public static int ic_nav_settings = 0x7f0800b9;
        public static int ic_nav_training = 0x7f0800ba;
        public static int ic_stat_notification = 0x7f0800c0;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f11001e;
        public static int title_activity_main = 0x7f1100ea;
        public static int package_name = 0x7f1100dc;
        public static int custom_url_scheme = 0x7f110044;
        public static int gcm_defaultSenderId = 0x7f11005f;
        public static int google_app_id = 0x7f110064;
        public static int google_crash_reporting_api_key = 0x7f110065;
        public static int google_storage_bucket = 0x7f110066;
        public static int google_api_key = 0x7f110063;
        public static int project_id = 0x7f1100e2;
        public static int health_rationale_body = 0x7f110067;
        public static int health_rationale_close = 0x7f110068;
        public static int health_rationale_title = 0x7f110069;

        private string() { }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001e;
        private layout() { }
    }
}
