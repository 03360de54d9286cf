package ai.pridatra.hd;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230830;
        public static int ic_launcher_monochrome = 2131230831;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099711;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;

        private style() {}
    }
}
