package com.drarevel.blinkup;

public final class R {
    private R() {}

    public static final class dimen {

        public static final int __bu_lbl_width= 2131099648;
        public static final int __bu_padding= 2131099649;
        private dimen() {}
    }

    public static final class drawable {
        public static final int __bu_border_background= 2131165184;
        private drawable() {}
    }

    public static final class id {
        /** The button to start a BlinkUp. */
        public static final int __bu_blinkup_button= 2131230749;
        /** The blinkup description. */
        public static final int __bu_blinkup_desc= 2131230750;
        public static final int __bu_clear_wifi_header= 2131230751;
        public static final int __bu_interstitial= 2131230752;
        public static final int __bu_legacy_mode= 2131230753;
        public static final int __bu_legacy_mode_checkbox= 2131230754;
        /** The network list */
        public static final int __bu_network_list= 2131230755;
        /** The remember password checkbox. */
        public static final int __bu_remember_password= 2131230756;
        /** The show password checkbox.*/
        public static final int __bu_show_password= 2131230757;
        public static final int __bu_wifi_password= 2131230758;
        /** The wifi selection header. */
        public static final int __bu_wifi_select_header= 2131230759;
        public static final int __bu_wifi_ssid= 2131230760;
        public static final int __bu_wps_info= 2131230761;
        public static final int __bu_wps_pin_optional= 2131230762;
        private id() {}
    }

    public static final class layout {
        public static final int __bu_clear_wifi= 2131361792;
        public static final int __bu_interstitial= 2131361793;
        public static final int __bu_legacy_mode= 2131361794;
        public static final int __bu_network_list_item= 2131361795;
        public static final int __bu_wifi= 2131361796;
        /** Layout for wifi network select. */
        public static final int __bu_wifi_select= 2131361797;
        public static final int __bu_wifi_select_header= 2131361798;
        public static final int __bu_wps= 2131361799;
        private layout() {}
    }

    public static final class string {
        public static final int __bu_blinkup_desc= 2131427766;
        public static final int __bu_blinkup_footer= 2131427767;
        public static final int __bu_change_network= 2131427768;
        public static final int __bu_choose_wifi_network= 2131427769;
        public static final int __bu_clear_device_settings= 2131427770;
        public static final int __bu_clear_wireless= 2131427771;
        public static final int __bu_connect_using_wps= 2131427772;
        public static final int __bu_countdown_desc= 2131427773;
        public static final int __bu_interstitial_image= 2131427774;
        public static final int __bu_legacy_mode= 2131427775;
        public static final int __bu_legacy_mode_desc= 2131427776;
        public static final int __bu_legacy_mode_link= 2131427777;
        public static final int __bu_logged_in_as= 2131427778;
        public static final int __bu_low_frame_rate_desc= 2131427779;
        public static final int __bu_low_frame_rate_go_to_settings= 2131427780;
        public static final int __bu_low_frame_rate_proceed_anyway= 2131427781;
        public static final int __bu_low_frame_rate_title= 2131427782;
        public static final int __bu_next= 2131427783;
        public static final int __bu_ok= 2131427784;
        public static final int __bu_password= 2131427785;
        public static final int __bu_remember_password= 2131427786;
        public static final int __bu_send_blinkup= 2131427787;
        public static final int __bu_show_password= 2131427788;
        public static final int __bu_ssid= 2131427789;
        public static final int __bu_wps_info= 2131427790;
        public static final int __bu_wps_pin= 2131427791;
        private string() {}
    }

    public static final class style {
        public static final int BlinkUp_Header= 2131493021;
        public static final int BlinkUp_SelectableText = 2131493022;

        private style() {}
    }
}
