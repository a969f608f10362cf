package com.jalrirel.wonder.poly.resources;

public final class R {
    private R() {}

    public static final class xml {
        public static final int provider_paths = 2131689472;
        private xml() {}
    }

    public static final class string {
        public static final int notify_channel_description = 2131492934;
        public static final int notify_channel_name = 2131492935;
        private string() {}
    }

    public static final class drawable {
        public static final int ic_small = 2131099787;
        private drawable() {}
    }
}
