package jp.ralravex.advsmaad.unityplugin;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_action_search=0x7f020000;
        public static int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static int menu_settings=0x7f070000;
    }
    public static final class layout {
        public static int activity_main=0x7f030000;
    }
    public static final class menu {
        public static int activity_main=0x7f060000;
    }
    public static final class string {
        public static int app_name=0x7f040000;
        public static int hello_world=0x7f040001;
        public static int menu_settings=0x7f040002;
        public static int title_activity_main=0x7f040003;
    }
    public static final class style {
        public static int AppTheme=0x7f050000;
    }
}
