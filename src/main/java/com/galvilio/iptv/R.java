package com.galvilio.iptv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int logo   = 2131034200;
        public static int banner = 2131034113;
        public static int bg     = 2131034114;
    }

    public static final class raw {
        private raw() {}
        public static int intro = 2131492864;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class style {
        private style() {}
        public static int Theme_IPTV = 2131623981;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }

    public static final class string {
        private string() {}
        public static int app_name               = 2131558402;
        // Login screen
        public static int login_title            = 2131558485;
        public static int login_restore          = 2131558482;
        public static int login_button           = 2131558475;
        public static int login_xtream           = 2131558487;
        public static int login_username         = 2131558486;
        public static int login_password         = 2131558480;
        public static int login_server           = 2131558483;
        public static int login_playlist_name    = 2131558481;
        public static int login_m3u              = 2131558479;
        public static int login_connecting       = 2131558477;
        public static int login_error            = 2131558478;
        public static int login_single           = 2131558484;
        public static int login_clear            = 2131558476;
        public static int live_channels          = 2131558473;
        public static int now                    = 2131558556;
        public static int next                   = 2131558554;
        public static int continue_watching      = 2131558413;
        public static int loading                = 2131558474;
        // Navigation
        public static int nav_home               = 2131558544;
        public static int nav_live               = 2131558545;
        public static int nav_movies             = 2131558546;
        public static int nav_series             = 2131558551;
        public static int nav_mylist             = 2131558547;
        public static int nav_recordings         = 2131558549;
        public static int nav_search             = 2131558550;
        public static int nav_portal             = 2131558548;
        public static int nav_settings           = 2131558552;
        public static int all                    = 2131558400;
        public static int browse_category        = 2131558403;
        public static int picked_for_you         = 2131558559;
        // Update manifest URL (a setting)
        public static int update_url             = 2131558560;
    }
}
