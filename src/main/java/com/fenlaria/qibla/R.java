package com.fenlaria.qibla;

public final class R {

    public static final class attr {
        public static final int buttonBarButtonStyle = 2130771969;
        public static final int buttonBarStyle = 2130771968;
    }

    public static final class color {
        public static final int black = 2130968576;
        public static final int blue_neon = 2130968577;
        public static final int green = 2130968578;
        public static final int red = 2130968579;
        public static final int white = 2130968580;
    }

    public static final class drawable {
        public static final int icon = 2130837504;
    }

    public static final class id {
        public static final int RelativeLayout = 2131230720;
        public static final int compass = 2131230723;
        public static final int linearLayout = 2131230722;
        public static final int option_otherapps = 2131230739;
        public static final int option_rate = 2131230738;
        public static final int tableLayoutCoordinates = 2131230725;
        public static final int tableRowAccuracy = 2131230735;
        public static final int tableRowEle = 2131230732;
        public static final int tableRowLat = 2131230726;
        public static final int tableRowLon = 2131230729;
        public static final int textViewAccuracy = 2131230737;
        public static final int textViewAccuracyLabel = 2131230736;
        public static final int textViewCalibrate = 2131230721;
        public static final int textViewEle = 2131230734;
        public static final int textViewEleLabel = 2131230733;
        public static final int textViewLat = 2131230728;
        public static final int textViewLatLabel = 2131230727;
        public static final int textViewLon = 2131230731;
        public static final int textViewLonLabel = 2131230730;
        public static final int textViewWaitingLocation = 2131230724;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
    }

    public static final class menu {
        public static final int option_menu = 2131165184;
    }

    public static final class string {
        public static final int accuracy = 2131034112;
        public static final int app_name = 2131034113;
        public static final int app_package = 2131034114;
        public static final int cancel = 2131034115;
        public static final int elevation = 2131034116;
        public static final int latitude = 2131034117;
        public static final int location_off = 2131034118;
        public static final int location_settings = 2131034119;
        public static final int longitude = 2131034120;
        public static final int option_otherapps = 2131034121;
        public static final int rate_app = 2131034122;
        public static final int recalibrateCompass = 2131034123;
        public static final int unavailable_gps = 2131034124;
        public static final int unavailable_network = 2131034125;
        public static final int waiting_location = 2131034126;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131099648;
        public static final int AppTheme = 2131099649;
        public static final int ButtonBar = 2131099650;
        public static final int ButtonBarButton = 2131099651;
        public static final int FullscreenTheme = 2131099652;
    }

    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {R.attr.buttonBarStyle, R.attr.buttonBarButtonStyle};
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
    }
}
