package com.nordalin.location;

public final class R {

    private R() {
    }

    /**
     * 图片
     */
    public static final class drawable {
        private drawable() {
        }

        public static int ic_bg_service_small = 2131165349;
        public static int launch_background = 2131165378;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
    }

    /**
     * 文字
     */
    public static final class string {
        private string() {
        }

        public static int app_name = 2131820572;
    }

    /**
     * app style
     */
    public static final class style {

        private style() {
        }

        public static int ActTheme = 2131886080;
        public static int auth_privacy_activity = 2131887173;
        public static int LaunchTheme = 2131886358;
        public static int NormalTheme = 2131886378;
    }


    /**
     * 配置文件
     */
    public static final class xml {
        public static int network_security_config = 2132017157;
        private xml() {
        }

        public static int file_paths = 2132017153;
        public static int provider_paths = 2132017158;
    }
}
