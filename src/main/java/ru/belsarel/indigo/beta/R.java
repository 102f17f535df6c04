package ru.belsarel.indigo.beta;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int title_activity_main = 2131755207;
        public static int package_name = 2131755194;
        public static int custom_url_scheme = 2131755073;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131951616;
        public static int file_paths = 2131951618;
        public static int data_extraction_rules = 2131951617;
        public static int full_backup_rules = 2131951619;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_stat_indigo = 2131165365;
        public static int indigo_launcher = 2131165367;
        public static int indigo_launcher_foreground = 2131165368;
        public static int splash = 2131165442;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034225;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher_foreground = 2131558402;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int IndigoNoActionBarBase = 2131820847;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427358;
    }
}
