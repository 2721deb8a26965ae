package com.zalrafen.service;

public final class R {
    public static final class array {
        public static final int pref_elyctis_card_api = 2131099648;
        public static final int pref_entries_camera_resolution = 2131099649;
        public static final int pref_entries_flash_usage = 2131099650;
        public static final int pref_entries_otg_timeout = 2131099651;
        public static final int pref_entries_simultaneous_devices = 2131099652;
        public static final int pref_values_otg_timeout = 2131099653;
        public static final int pref_values_simultaneous_devices = 2131099654;
    }

    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
    }

    public static final class drawable {
        public static final int ic_camera = 2130837504;
        public static final int ic_cancel = 2130837505;
        public static final int ic_launcher = 2130837506;
        public static final int ic_record = 2130837507;
        public static final int ic_zoom_in = 2130837508;
        public static final int ic_zoom_out = 2130837509;
    }

    public static final class id {
        public static final int bug_report_check_box = 2131361813;
        public static final int bug_report_email = 2131361815;
        public static final int bug_report_name = 2131361814;
        public static final int buttonChooseFwFile = 2131361798;
        public static final int buttonChooseOCRFile = 2131361797;
        public static final int buttonStartFwPreUpgrade = 2131361804;
        public static final int buttonStartFwUpgrade = 2131361805;
        public static final int camera_controls = 2131361793;
        public static final int camera_preview = 2131361792;
        public static final int exit_btn = 2131361811;
        public static final int progressBarStatus = 2131361807;
        public static final int shutter_btn = 2131361810;
        public static final int textViewAppInfo = 2131361794;
        public static final int textViewDownloadProgress = 2131361806;
        public static final int textViewFWFile = 2131361796;
        public static final int textViewFileFwVer = 2131361801;
        public static final int textViewFileHwVer = 2131361802;
        public static final int textViewFileSize = 2131361803;
        public static final int textViewFwChooseFile = 2131361800;
        public static final int textViewOCRFile = 2131361799;
        public static final int textViewScanner = 2131361795;
        public static final int tv = 2131361812;
        public static final int zoom_in_btn = 2131361808;
        public static final int zoom_out_btn = 2131361809;
    }

    public static final class layout {
        public static final int activity_camera = 2130903040;
        public static final int activity_elystic_fw_update = 2130903041;
        public static final int camera_controls = 2130903042;
        public static final int main = 2130903043;
    }

    public static final class raw {
        public static final int dtmf_0 = 2131034112;
        public static final int dtmf_1 = 2131034113;
        public static final int dtmf_2 = 2131034114;
        public static final int dtmf_3 = 2131034115;
        public static final int dtmf_4 = 2131034116;
        public static final int dtmf_5 = 2131034117;
        public static final int dtmf_6 = 2131034118;
        public static final int dtmf_7 = 2131034119;
        public static final int dtmf_8 = 2131034120;
        public static final int dtmf_9 = 2131034121;
        public static final int dtmf_pound = 2131034122;
        public static final int dtmf_star = 2131034123;
    }

    public static final class string {
        public static final int ButtonChooseCTLFile = 2131230720;
        public static final int ButtonChooseFwFile = 2131230721;
        public static final int ButtonChooseOCRFile = 2131230722;
        public static final int ButtonChooseScannerFwFile = 2131230723;
        public static final int ButtonStartFwPreUpgrade = 2131230724;
        public static final int ButtonStartFwUpgrade = 2131230725;
        public static final int FirmwareUpdateAlertDialogMessage = 2131230726;
        public static final int TextViewDownloadProgress = 2131230727;
        public static final int TextViewFwChooseFile = 2131230728;
        public static final int TextViewOCRChooseFile = 2131230729;
        public static final int TextViewReaderInfo = 2131230730;
        public static final int TextViewScanner = 2131230731;
        public static final int TextViewScannerInfo = 2131230732;
        public static final int action_settings = 2131230733;
        public static final int app_name = 2131230734;
        public static final int bright = 2131230735;
        public static final int camera_app_name = 2131230736;
        public static final int credence_one_ektp_product_name = 2131230737;
        public static final int credence_one_parallel_fingerprint_sensor_name = 2131230738;
        public static final int credence_one_parallel_fingerprint_sensor_type = 2131230739;
        public static final int credence_one_usb_fingerprint_sensor_name = 2131230740;
        public static final int credence_one_usb_fingerprint_sensor_type = 2131230741;
        public static final int credence_one_v1_product_name = 2131230742;
        public static final int credence_one_v2_product_name = 2131230743;
        public static final int credence_one_v3_product_name = 2131230744;
        public static final int credence_tab_fingerprint_sensor_name = 2131230745;
        public static final int credence_tab_fingerprint_sensor_type = 2131230746;
        public static final int credence_trident_fingerprint_sensor_name = 2131230747;
        public static final int credence_trident_fingerprint_sensor_type = 2131230748;
        public static final int credence_two_fingerprint_sensor_name = 2131230749;
        public static final int credence_two_fingerprint_sensor_type = 2131230750;
        public static final int credence_two_v1_product_name = 2131230751;
        public static final int credence_two_v2_product_name = 2131230752;
        public static final int credencetab_v1_product_name = 2131230753;
        public static final int credencetab_v2_product_name = 2131230754;
        public static final int credencetab_v3_product_name = 2131230755;
        public static final int credencetab_v4_product_name = 2131230756;
        public static final int ctlDFUActivity = 2131230757;
        public static final int device_id_ = 2131230758;
        public static final int device_not_initialized = 2131230759;
        public static final int dim = 2131230760;
        public static final int dim_then_bright = 2131230761;
        public static final int elyctis_device_inuse = 2131230762;
        public static final int playground_activity = 2131230763;
        public static final int pref_default_bug_report = 2131230764;
        public static final int pref_default_bug_report_email = 2131230765;
        public static final int pref_default_bug_report_name = 2131230766;
        public static final int pref_default_camera_resolution = 2131230767;
        public static final int pref_default_fingerprint_threshold = 2131230768;
        public static final int pref_default_flash_usage = 2131230769;
        public static final int pref_default_otg_timeout = 2131230770;
        public static final int pref_default_shutter_click = 2131230771;
        public static final int pref_default_simultaneous_devices = 2131230772;
        public static final int pref_default_usb_mtp = 2131230773;
        public static final int pref_elyctis_card_api_default = 2131230774;
        public static final int pref_elyctis_card_api_summary = 2131230775;
        public static final int pref_elyctis_card_api_title = 2131230776;
        public static final int pref_fw_update_summary = 2131230777;
        public static final int pref_fw_update_title = 2131230778;
        public static final int pref_summary_bug_report = 2131230779;
        public static final int pref_summary_bug_report_email = 2131230780;
        public static final int pref_summary_bug_report_name = 2131230781;
        public static final int pref_summary_camera_resolution = 2131230782;
        public static final int pref_summary_fingerprint_threshold = 2131230783;
        public static final int pref_summary_flash_usage = 2131230784;
        public static final int pref_summary_otg_timeout = 2131230785;
        public static final int pref_summary_simultaneous_devices = 2131230786;
        public static final int pref_summary_usb_mtp = 2131230787;
        public static final int pref_title_bug_report = 2131230788;
        public static final int pref_title_bug_report_category = 2131230789;
        public static final int pref_title_bug_report_email = 2131230790;
        public static final int pref_title_bug_report_name = 2131230791;
        public static final int pref_title_camera_resolution = 2131230792;
        public static final int pref_title_fingerprint_threshold = 2131230793;
        public static final int pref_title_flash_usage = 2131230794;
        public static final int pref_title_otg_timeout = 2131230795;
        public static final int pref_title_shutter_click = 2131230796;
        public static final int pref_title_simultaneous_devices = 2131230797;
        public static final int pref_title_usb_mtp = 2131230798;
        public static final int preferences_activity = 2131230799;
        public static final int scannerDFUActivity = 2131230800;
        public static final int sendInquire = 2131230801;
        public static final int sendOCRVersion = 2131230802;
        public static final int sendVersion = 2131230803;
        public static final int serial_port = 2131230804;
        public static final int starlight_product_name = 2131230805;
        public static final int trident1_product_name = 2131230806;
        public static final int trident2_product_name = 2131230807;
        public static final int twizzler_product_name = 2131230808;
        public static final int unknown_product_name = 2131230809;
    }

    public static final class style {
        public static final int CameraControlButton = 2131296256;
        public static final int Theme_Transparent = 2131296257;
    }

    public static final class xml {
        public static final int preferences = 2130968576;
        public static final int usb_device_filter = 2130968577;
    }
}
