package com.ralvitix.nr.reslibary;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131034192;

        private color() {
        }
    }

    public static final class drawable {
        public static final int nr_notifycation_icon = 2131165480;

        private drawable() {
        }
    }

    public static final class string {
        public static final int default_notification_channel_id = 2131820710;

        private string() {
        }
    }

    public static final class style {
        public static final int LaunchTheme = 2131886282;
        public static final int NormalTheme = 2131886283;

        private style() {
        }
    }
}
