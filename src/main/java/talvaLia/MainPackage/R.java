package talvaLia.MainPackage;

public final class R {
    public static final class array {
        public static final int DurationType_array=0x7f060000;
        public static final int UserRingerModePrefs=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_menu_help=0x7f020000;
        public static final int ic_menu_info_details=0x7f020001;
        public static final int ic_tab_clock=0x7f020002;
        public static final int ic_tab_settings=0x7f020003;
        public static final int ic_tab_tick=0x7f020004;
        public static final int icon=0x7f020005;
    }
    public static final class id {
        public static final int About=0x7f080008;
        public static final int Help=0x7f080007;
        public static final int about_dialog_image=0x7f080001;
        public static final int about_dialog_text=0x7f080003;
        public static final int about_scrollView=0x7f080002;
        public static final int btnSilencePhone=0x7f080006;
        public static final int layout_root=0x7f080000;
        public static final int spnSilenceDurationType=0x7f080004;
        public static final int tpDuration=0x7f080005;
    }
    public static final class layout {
        public static final int aboutlayout=0x7f030000;
        public static final int main=0x7f030001;
        public static final int silenceforcalendarlayout=0x7f030002;
        public static final int silencefortimelayout=0x7f030003;
    }
    public static final class menu {
        public static final int optionsmenu=0x7f070000;
    }
    public static final class string {
        public static final int DATE_FORMAT_ISO8601=0x7f050003;
        public static final int DATE_FORMAT_NOTIFICATION_OUTPUT=0x7f050004;
        public static final int DATE_FORMAT_READABLE_TIME=0x7f050006;
        public static final int PREFERENCES_FILE_NAME=0x7f050005;
        public static final int app_name=0x7f050001;
        public static final int duration_prompt=0x7f050002;
        public static final int hello=0x7f050000;
        public static final int silenceForTime_LiteNotice=0x7f050007;
    }
    public static final class xml {
        public static final int generalcalendarpreferences=0x7f040000;
        public static final int silencemonitorpreferences=0x7f040001;
    }
}
