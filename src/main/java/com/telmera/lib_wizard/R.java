package com.telmera.lib_wizard;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int accents = 2130903040;
        public static final int country_codes = 2130903041;

        private array() {
        }
    }

    public static final class raw {
        public static final int config_partners = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820637;
        public static final int button_cancel = 2131820659;
        public static final int button_ok = 2131820660;
        public static final int distance_unit_kilometer = 2131820717;
        public static final int distance_unit_meter = 2131820718;
        public static final int font_roboto_condensed = 2131820804;
        public static final int font_roboto_light = 2131820805;
        public static final int font_roboto_medium = 2131820806;
        public static final int font_roboto_regular = 2131820807;
        public static final int font_roboto_thin = 2131820808;
        public static final int open_file_handler_error = 2131820918;
        public static final int time_unit_hour = 2131821014;
        public static final int time_unit_minute = 2131821015;
        public static final int time_unit_second = 2131821016;

        private string() {
        }
    }
}
