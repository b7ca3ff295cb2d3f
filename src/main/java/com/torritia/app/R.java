package com.torritia.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int torritia_launcher = 0x7f080073;
        public static int ic_push_notification = 0x7f08007f;
        public static int splash_empty_icon = 0x7f08008d;
    }

    public static final class raw {
        private raw() {}

        public static int splash = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 0x7f0e0046;
        public static int google_api_key = 0x7f0e004a;
        public static int google_app_id = 0x7f0e004b;
        public static int google_crash_reporting_api_key = 0x7f0e004c;
        public static int google_storage_bucket = 0x7f0e004d;
        public static int project_id = 0x7f0e004e;
        public static int push_notification_channel_description = 0x7f0e004f;
        public static int push_notification_channel_id = 0x7f0e0050;
        public static int push_notification_channel_name = 0x7f0e0051;
        public static int splash_tagline = 0x7f0e0053;
        public static int splash_version = 0x7f0e0054;
        public static int app_name = 0x7f0e001e;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Torritia = 0x7f0f004a;
        public static int Theme_Torritia = 0x7f0f010b;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f110000;
    }
}
