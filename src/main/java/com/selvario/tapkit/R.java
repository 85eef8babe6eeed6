package com.selvario.tapkit;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_bg = 0x7f07009f;
        public static int ic_launcher_fg = 0x7f0700a0;
        public static int ic_launcher_full = 0x7f0700a1;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int AppAlertTheme = 0x7f10000b;
        public static int AppDialogDark = 0x7f10000c;
        public static int AppDialogLight = 0x7f10000d;
        public static int AppTheme = 0x7f10000e;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_config = 0x7f120000;
        public static int file_paths = 0x7f120001;
    }
}
