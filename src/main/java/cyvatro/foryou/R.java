package cyvatro.foryou;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int thumbnail=0x7f020001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int bonk_name=0x7f040001;
        public static final int bonk_desc=0x7f040002;
        public static final int preferences_label=0x7f040003;
        public static final int bonk_settings=0x7f040004;
        public static final int bonk_author=0x7f040005;
    }
    public static final class xml {
        public static final int bonk=0x7f030000;
    }
}
