package com.calvodor.androd;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int ic_launcher_background = 2131034209;
        public static int light = 2131034210;
        public static int orange_primary = 2131034837;
        public static int white = 2131034860;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int auto_indicator_off = 2131165303;
        public static int auto_indicator_on = 2131165304;
        public static int ic_faster = 2131165329;
        public static int ic_inout = 2131165330;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_power = 2131165341;
        public static int ic_slower = 2131165343;
        public static int shimmer = 2131165416;
        public static int stat_box_background = 2131165417;
        public static int calvodor_logo_color = 2131165421;
        public static int widget_background = 2131165422;
        public static int widget_direction_preview = 2131165423;
        public static int widget_power_preview = 2131165424;

        private drawable() {
        }
    }

    public static final class id {
        public static int ampsValue = 2131230796;
        public static int autoHoldButton = 2131230808;
        public static int autoHoldIndicator = 2131230809;
        public static int cancelButton = 2131230824;
        public static int connectButton = 2131230847;
        public static int deviceAddressText = 2131230874;
        public static int directionButton = 2131230878;
        public static int fanSlider = 2131230909;
        public static int logoImage = 2131230966;
        public static int setupCodeInput = 2131231116;
        public static int voltsValue = 2131231215;
        public static int wattsValue = 2131231216;
        public static int widgetBatteryAge = 2131231218;
        public static int widgetBatteryContent = 2131231219;
        public static int widgetBatteryLoading = 2131231220;
        public static int widgetBatteryRoot = 2131231221;
        public static int widgetBatteryVoltage = 2131231222;
        public static int widgetDirectionIcon = 2131231223;
        public static int widgetDirectionLoading = 2131231224;
        public static int widgetDirectionRoot = 2131231225;
        public static int widgetDirectionText = 2131231226;
        public static int widgetPowerIcon = 2131231227;
        public static int widgetPowerLoading = 2131231228;
        public static int widgetPowerRoot = 2131231229;
        public static int widgetPowerText = 2131231230;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_setup = 2131427357;
        public static int widget_battery = 2131427435;
        public static int widget_direction = 2131427436;
        public static int widget_power = 2131427437;

        private layout() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int widget_battery_info = 2131886082;
        public static int widget_direction_info = 2131886083;
        public static int widget_power_info = 2131886084;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int shortcut_toggle_fan_long = 2131689636;
        public static int shortcut_toggle_fan_short = 2131689637;
        public static int widget_battery_description = 2131689641;
        public static int widget_direction_description = 2131689642;
        public static int widget_power_description = 2131689643;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_CalvoDor = 2131755128;
        public static int CustomButtonShape = 2131755299;
        public static int CustomOutlinedButton = 2131755300;
        public static int Theme_CalvoDor = 2131755636;

        private style() {
        }
    }
}
