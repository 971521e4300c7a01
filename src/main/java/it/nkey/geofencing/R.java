package it.nkey.geofencing;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class id {
        public static int statusDot = 2131231162;
        public static int statusText = 2131231163;
        public static int deviceCodeInput = 2131230872;
        public static int serverUrlInput = 2131231127;
        public static int zoneSpinner = 2131231248;
        public static int zoneInfo = 2131231247;
        public static int logText = 2131230970;
        public static int permissionsCard = 2131231086;
        public static int permNotifIcon = 2131231084;
        public static int permNotifications = 2131231085;
        public static int grantNotifBtn = 2131230929;
        public static int permBackgroundIcon = 2131231081;
        public static int permBackground = 2131231080;
        public static int grantBackgroundBtn = 2131230927;
        public static int permLocationIcon = 2131231083;
        public static int permLocation = 2131231082;
        public static int grantLocationBtn = 2131230928;
        public static int testPasswordRow = 2131231188;
        public static int testPasswordInput = 2131231187;
        public static int testButtonsRow = 2131231184;
        public static int testEnterBtn = 2131231185;
        public static int testExitBtn = 2131231186;
        public static int testUnlockBtn = 2131231190;
        public static int testResultText = 2131231189;
        public static int fetchZonesBtn = 2131230907;
        public static int startBtn = 2131231156;
        public static int stopBtn = 2131231165;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int device_code_label = 2131689537;
        public static int server_url_label = 2131689668;
        public static int zone_label = 2131689677;
        public static int select_zone = 2131689667;
        public static int error_no_zone = 2131689541;
        public static int error_device_code = 2131689539;
        public static int permissions_title = 2131689662;
        public static int grant_notifications = 2131689549;
        public static int grant_background = 2131689547;
        public static int grant_location = 2131689548;
        public static int no_zones = 2131689653;
        public static int error_server = 2131689542;
        public static int fetch_zones = 2131689546;
        public static int start_geofencing = 2131689671;
        public static int stop_geofencing = 2131689676;
        public static int status_stopped = 2131689675;
        public static int status_active = 2131689672;
        public static int status_idle = 2131689674;
        public static int notification_channel = 2131689654;
        public static int notification_title = 2131689656;
        public static int notification_text = 2131689655;

        private string() {}
    }

    public static final class style {
        public static int Theme_GeofencingApp = 2131755559;

        private style() {}
    }

    public static final class drawable {
        public static int spinner_bg = 2131165433;
        public static int circle_gray = 2131165313;
        public static int circle_green = 2131165314;
        public static int ic_launcher_background = 2131165351;
        public static int ic_launcher_foreground = 2131165352;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }
}
