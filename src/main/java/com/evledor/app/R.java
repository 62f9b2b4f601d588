package com.evledor.app;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131361811;
        public static int google_api_key = 2131361812;
        public static int google_app_id = 2131361813;
        public static int google_crash_reporting_api_key = 2131361814;
        public static int google_storage_bucket = 2131361815;
        public static int project_id = 2131361816;

        private string() {}
    }
}
