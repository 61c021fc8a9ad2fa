package com.alvivio.bajiapp;

public final class R {

    private R() {}

    public static final class attr {
        public static int cardCenterColor = 0x7f030047;

        public static int cardEndColor = 0x7f030048;

        public static int cardGlowColor = 0x7f030049;

        public static int cardHighlightColor = 0x7f03004a;

        public static int cardStartColor = 0x7f03004b;

        public static int cardStrokeColor = 0x7f03004c;

        private attr() {}
    }

    public static final class color {
        public static int acc = 0x7f050019;

        public static int acc2 = 0x7f05001a;

        public static int acc3 = 0x7f05001b;

        public static int bg = 0x7f050024;

        public static int bg2 = 0x7f050025;

        public static int card_stroke = 0x7f050030;

        public static int chip_radio_text = 0x7f050031;

        public static int dim = 0x7f050032;

        public static int fg = 0x7f050039;

        public static int icon_bg = 0x7f05003e;

        public static int status_connected = 0x7f05005b;

        public static int status_disconnected = 0x7f05005c;

        public static int term_bg = 0x7f050063;

        public static int term_green = 0x7f050064;

        public static int tok_acc = 0x7f050065;

        public static int tok_acc2 = 0x7f050066;

        public static int tok_acc3 = 0x7f050067;

        public static int tok_accentcyan = 0x7f050068;

        public static int tok_accentmagenta = 0x7f050069;

        public static int tok_accentviolet = 0x7f05006a;

        public static int tok_bg = 0x7f05006b;

        public static int tok_bg2 = 0x7f05006c;

        public static int tok_card_badge_glow = 0x7f05006d;

        public static int tok_card_badge_grad0 = 0x7f05006e;

        public static int tok_card_badge_grad1 = 0x7f05006f;

        public static int tok_card_badge_grad2 = 0x7f050070;

        public static int tok_card_badge_stroke = 0x7f050071;

        public static int tok_card_quantum_glow = 0x7f050072;

        public static int tok_card_quantum_grad0 = 0x7f050073;

        public static int tok_card_quantum_grad1 = 0x7f050074;

        public static int tok_card_quantum_grad2 = 0x7f050075;

        public static int tok_card_quantum_stroke = 0x7f050076;

        public static int tok_cardstroke = 0x7f050077;

        public static int tok_dim = 0x7f050078;

        public static int tok_fg = 0x7f050079;

        public static int tok_iconbg = 0x7f05007a;

        public static int tok_scrim = 0x7f05007b;

        public static int tok_termbg = 0x7f05007c;

        private color() {}
    }

    public static final class dimen {
        public static int radius_lg = 0x7f060070;

        public static int radius_md = 0x7f060071;

        public static int radius_pill = 0x7f060072;

        public static int radius_sm = 0x7f060073;

        public static int radius_xl = 0x7f060074;

        public static int radius_xs = 0x7f060075;

        public static int radius_xxl = 0x7f060076;

        public static int radius_xxxl = 0x7f060077;

        private dimen() {}
    }

    public static final class drawable {
        public static int baji_device_chip_gear = 0x7f07004f;

        public static int baji_device_chip_upload = 0x7f070050;

        public static int bg_app = 0x7f070051;

        public static int bg_badge_product_floor_shadow = 0x7f070052;

        public static int bg_bottom_nav_shell = 0x7f070053;

        public static int bg_bottom_tab_box = 0x7f070054;

        public static int bg_bottom_tab_box_selected = 0x7f070055;

        public static int bg_brand_mark_panel = 0x7f070056;

        public static int bg_card = 0x7f070057;

        public static int bg_circle_glass = 0x7f070058;

        public static int bg_control_tab = 0x7f070059;

        public static int bg_control_tab_selected = 0x7f07005a;

        public static int bg_dialog = 0x7f07005b;

        public static int bg_dynamic_slot = 0x7f07005c;

        public static int bg_dynamic_slot_selected = 0x7f07005d;

        public static int bg_edit = 0x7f07005e;

        public static int bg_glass_panel = 0x7f07005f;

        public static int bg_loop_slot = 0x7f070060;

        public static int bg_loop_slot_selected = 0x7f070061;

        public static int bg_media_preview = 0x7f070062;

        public static int bg_media_preview_compact = 0x7f070063;

        public static int bg_preset_selected = 0x7f070064;

        public static int bg_product_card = 0x7f070065;

        public static int bg_product_empty_card = 0x7f070066;

        public static int bg_product_enter = 0x7f070067;

        public static int bg_product_enter_pill = 0x7f070068;

        public static int bg_product_image_panel = 0x7f070069;

        public static int bg_product_image_panel_clear = 0x7f07006a;

        public static int bg_product_info_box = 0x7f07006b;

        public static int bg_product_rule_gradient = 0x7f07006c;

        public static int bg_product_status_chip = 0x7f07006d;

        public static int bg_segment_shell = 0x7f07006e;

        public static int bg_speaker_product_floor_glow = 0x7f07006f;

        public static int bg_title_flow_beam = 0x7f070070;

        public static int bg_title_flow_track = 0x7f070071;

        public static int brand_logo_inverted = 0x7f070072;

        public static int btn_outline_cyan = 0x7f070077;

        public static int btn_outline_pink = 0x7f070078;

        public static int btn_primary = 0x7f070079;

        public static int builtin_expr_ink = 0x7f07007e;

        public static int calibration_direction = 0x7f07007f;

        public static int calibration_stationary = 0x7f070080;

        public static int calibration_success = 0x7f070081;

        public static int chip_radio = 0x7f070082;

        public static int dot_neon = 0x7f070083;

        public static int ic_chevron_right = 0x7f07008a;

        public static int ic_feature_clock = 0x7f07008b;

        public static int ic_nav_device = 0x7f07008c;

        public static int ic_nav_dynamic = 0x7f07008d;

        public static int ic_nav_loop = 0x7f07008e;

        public static int ic_nav_media = 0x7f07008f;

        public static int ic_settings_gear = 0x7f070090;

        public static int icon_fengruiqingqian = 0x7f070091;

        public static int neon_divider = 0x7f070092;

        public static int product_badge_smile_noshadow = 0x7f0700a0;

        public static int product_quantum_speaker_noshadow = 0x7f0700a1;

        public static int row_ripple = 0x7f0700a2;

        public static int scan_beam = 0x7f0700a3;

        private drawable() {}
    }

    public static final class font {
        public static int harmonyos_sans_sc = 0x7f080000;

        public static int jsyjst = 0x7f080001;

        public static int nunito = 0x7f080002;

        public static int nunito_ui = 0x7f080003;

        public static int orbitron = 0x7f080004;

        public static int share_tech_mono = 0x7f080005;

        public static int zcool_qingke = 0x7f080006;

        private font() {}
    }

    public static final class id {
        public static int btnBack = 0x7f090041;

        public static int btnBacklightEnd = 0x7f090042;

        public static int btnBacklightStart = 0x7f090043;

        public static int btnCalibEnter = 0x7f090044;

        public static int btnCalibWizardClose = 0x7f090045;

        public static int btnCalibWizardPrimary = 0x7f090046;

        public static int btnCalibWizardReset = 0x7f090047;

        public static int btnCancel = 0x7f090048;

        public static int btnCheckAppUpdate = 0x7f090049;

        public static int btnClearCache = 0x7f09004a;

        public static int btnCloseProgress = 0x7f09004b;

        public static int btnDisconnect = 0x7f09004c;

        public static int btnFirmwareUpgrade = 0x7f09004d;

        public static int btnHeaderSettings = 0x7f09004e;

        public static int btnLanguage = 0x7f09004f;

        public static int btnLicenses = 0x7f090050;

        public static int btnLoopImageSec = 0x7f090051;

        public static int btnMedia = 0x7f090052;

        public static int btnMotionSens = 0x7f090053;

        public static int btnPreviewCancel = 0x7f090054;

        public static int btnPreviewSend = 0x7f090055;

        public static int btnPrivacy = 0x7f090056;

        public static int btnRebootDevice = 0x7f090057;

        public static int btnRotate = 0x7f090058;

        public static int btnRotateLeft = 0x7f090059;

        public static int btnRotateReset = 0x7f09005a;

        public static int btnRotateRight = 0x7f09005b;

        public static int btnSavePreset = 0x7f09005c;

        public static int btnScan = 0x7f09005d;

        public static int btnScreenOff = 0x7f09005e;

        public static int btnScreenOn = 0x7f09005f;

        public static int btnSyncSequence = 0x7f090060;

        public static int btnTerms = 0x7f090061;

        public static int calibWizardStatusBox = 0x7f090063;

        public static int caretView = 0x7f090064;

        public static int controlHeader = 0x7f09006c;

        public static int deviceChipIcon = 0x7f090071;

        public static int deviceStatusDot = 0x7f090072;

        public static int dynamicMediaGrid = 0x7f090075;

        public static int dynamicSlotGrid = 0x7f090076;

        public static int hdrDot = 0x7f09007f;

        public static int headerConnChevron = 0x7f090080;

        public static int headerConnDot = 0x7f090081;

        public static int headerConnPill = 0x7f090082;

        public static int headerConnText = 0x7f090083;

        public static int holdCard = 0x7f090085;

        public static int holdSlot = 0x7f090086;

        public static int homeBuiltinGrid = 0x7f090089;

        public static int imgCalibWizard = 0x7f09008e;

        public static int imgHoldSlot = 0x7f09008f;

        public static int imgHomePreview = 0x7f090090;

        public static int listContainer = 0x7f090095;

        public static int loopGroupList = 0x7f090098;

        public static int pageDevice = 0x7f0900a4;

        public static int pageDynamic = 0x7f0900a5;

        public static int pageHome = 0x7f0900a6;

        public static int pageStartup = 0x7f0900a7;

        public static int previewImage = 0x7f0900a9;

        public static int progressBarAppUpdate = 0x7f0900aa;

        public static int progressCalibWizard = 0x7f0900ab;

        public static int progressLog = 0x7f0900ac;

        public static int progressScroll = 0x7f0900ad;

        public static int rowMeta = 0x7f0900b4;

        public static int rowName = 0x7f0900b5;

        public static int rowRssi = 0x7f0900b6;

        public static int scanBeam = 0x7f0900b7;

        public static int seekBacklightInside = 0x7f0900c6;

        public static int seekBacklightOutside = 0x7f0900c7;

        public static int seekBrightness = 0x7f0900c8;

        public static int seekRotation = 0x7f0900c9;

        public static int sequenceSlotGrid = 0x7f0900cb;

        public static int smartBacklightDetail = 0x7f0900d0;

        public static int startupGrid = 0x7f0900d7;

        public static int switchAutoReconnect = 0x7f0900da;

        public static int switchSmartBacklight = 0x7f0900db;

        public static int switchStartupEnabled = 0x7f0900dc;

        public static int switchStaticHold = 0x7f0900dd;

        public static int tabBar = 0x7f0900de;

        public static int tabBrightness = 0x7f0900df;

        public static int tabBuiltinMedia = 0x7f0900e0;

        public static int tabDevice = 0x7f0900e1;

        public static int tabDynamic = 0x7f0900e2;

        public static int tabDynamicBuiltinMedia = 0x7f0900e3;

        public static int tabDynamicPersonalMedia = 0x7f0900e4;

        public static int tabDynamicVideoMedia = 0x7f0900e5;

        public static int tabHome = 0x7f0900e6;

        public static int tabLoopBuiltinMedia = 0x7f0900e7;

        public static int tabLoopPersonalMedia = 0x7f0900e8;

        public static int tabLoopVideoMedia = 0x7f0900e9;

        public static int tabPersonalMedia = 0x7f0900eb;

        public static int tabStartup = 0x7f0900ec;

        public static int tabVideoMedia = 0x7f0900ed;

        public static int tvFirmwareVersion = 0x7f090105;

        public static int txtAppUpdateProgress = 0x7f090106;

        public static int txtBacklightHint = 0x7f090107;

        public static int txtBacklightInside = 0x7f090108;

        public static int txtBacklightOutside = 0x7f090109;

        public static int txtBrightnessTitle = 0x7f09010a;

        public static int txtCacheSize = 0x7f09010b;

        public static int txtCalibNotice = 0x7f09010c;

        public static int txtCalibState = 0x7f09010d;

        public static int txtCalibWizardBody = 0x7f09010e;

        public static int txtCalibWizardHeader = 0x7f09010f;

        public static int txtCalibWizardStatus = 0x7f090110;

        public static int txtCalibWizardStep = 0x7f090111;

        public static int txtCalibWizardTitle = 0x7f090112;

        public static int txtDeviceName = 0x7f090113;

        public static int txtDeviceRssi = 0x7f090114;

        public static int txtDeviceStatus = 0x7f090115;

        public static int txtHoldHint = 0x7f090116;

        public static int txtHoldSlotHint = 0x7f090117;

        public static int txtHoldSubtitle = 0x7f090118;

        public static int txtLanguageValue = 0x7f090119;

        public static int txtLoopImageHint = 0x7f09011a;

        public static int txtMotionSensHint = 0x7f09011b;

        public static int txtRebootNotice = 0x7f09011c;

        public static int txtRotationValue = 0x7f09011d;

        public static int txtSequenceSummary = 0x7f09011e;

        public static int txtSequenceTitle = 0x7f09011f;

        public static int txtUpdateStatus = 0x7f090120;

        public static int txtVersion = 0x7f090121;

        public static int xferBar = 0x7f09012d;

        public static int xferClose = 0x7f09012e;

        public static int xferContinue = 0x7f09012f;

        public static int xferRecover = 0x7f090130;

        public static int xferStatus = 0x7f090131;

        public static int xferTag = 0x7f090132;

        public static int xferTitle = 0x7f090133;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;

        public static int activity_settings = 0x7f0c001d;

        public static int dialog_calibration_wizard = 0x7f0c001f;

        public static int dialog_image_preview = 0x7f0c0020;

        public static int dialog_progress = 0x7f0c0021;

        public static int dialog_scan = 0x7f0c0022;

        public static int dialog_transfer = 0x7f0c0023;

        public static int row_device = 0x7f0c002c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int abort_and_restore_transfer = 0x7f0e001b;

        public static int about = 0x7f0e001c;

        public static int accel_trigger_speed = 0x7f0e001d;

        public static int app_name = 0x7f0e001f;

        public static int auto_reconnect_last_device_on_launch = 0x7f0e0020;

        public static int brake_by_device = 0x7f0e0021;

        public static int brake_drop_value = 0x7f0e0022;

        public static int brake_speed_drop = 0x7f0e0023;

        public static int brand_latin = 0x7f0e0024;

        public static int brightness = 0x7f0e0025;

        public static int brightness_in_range = 0x7f0e0026;

        public static int brightness_outside_range = 0x7f0e0027;

        public static int built_in = 0x7f0e0028;

        public static int calib_continue = 0x7f0e0029;

        public static int calib_direction_body = 0x7f0e002a;

        public static int calib_direction_busy = 0x7f0e002b;

        public static int calib_direction_title = 0x7f0e002c;

        public static int calib_exit_anyway = 0x7f0e002d;

        public static int calib_exit_incomplete_msg = 0x7f0e002e;

        public static int calib_exit_incomplete_title = 0x7f0e002f;

        public static int calib_finish = 0x7f0e0030;

        public static int calib_illustration_desc = 0x7f0e0031;

        public static int calib_open_guide = 0x7f0e0032;

        public static int calib_quality_summary = 0x7f0e0033;

        public static int calib_reset_action = 0x7f0e0034;

        public static int calib_reset_confirm_msg = 0x7f0e0035;

        public static int calib_reset_confirm_title = 0x7f0e0036;

        public static int calib_retry = 0x7f0e0037;

        public static int calib_start_direction = 0x7f0e0038;

        public static int calib_start_stationary = 0x7f0e0039;

        public static int calib_state_center_only = 0x7f0e003a;

        public static int calib_state_checking = 0x7f0e003b;

        public static int calib_state_full = 0x7f0e003c;

        public static int calib_state_none = 0x7f0e003d;

        public static int calib_stationary_body = 0x7f0e003e;

        public static int calib_stationary_busy = 0x7f0e003f;

        public static int calib_stationary_title = 0x7f0e0040;

        public static int calib_step_format = 0x7f0e0041;

        public static int calib_success_body = 0x7f0e0042;

        public static int calib_success_title = 0x7f0e0043;

        public static int calib_wait_countdown = 0x7f0e0044;

        public static int calib_wizard_title = 0x7f0e0045;

        public static int cancel = 0x7f0e004d;

        public static int cancel_2 = 0x7f0e004e;

        public static int center_now = 0x7f0e004f;

        public static int check_online_firmware = 0x7f0e0050;

        public static int clear = 0x7f0e0051;

        public static int close = 0x7f0e0052;

        public static int connect_device = 0x7f0e0053;

        public static int continue_upload = 0x7f0e0054;

        public static int core_features = 0x7f0e0055;

        public static int detailed_specs_and_availability_will_be_ = 0x7f0e0056;

        public static int device = 0x7f0e0057;

        public static int disconnect = 0x7f0e0058;

        public static int done = 0x7f0e0059;

        public static int drag_media_here = 0x7f0e005a;

        public static int end_time = 0x7f0e005b;

        public static int err_apk_download_http = 0x7f0e005c;

        public static int err_apk_empty_body = 0x7f0e005d;

        public static int err_apk_exceeds_limit = 0x7f0e005e;

        public static int err_apk_no_download_url = 0x7f0e005f;

        public static int err_apk_no_sha256 = 0x7f0e0060;

        public static int err_apk_overwrite_failed = 0x7f0e0061;

        public static int err_apk_save_failed = 0x7f0e0062;

        public static int err_apk_sha_mismatch = 0x7f0e0063;

        public static int err_apk_too_large = 0x7f0e0064;

        public static int err_bad_crop = 0x7f0e0065;

        public static int err_capability_invalid = 0x7f0e0066;

        public static int err_capability_missing = 0x7f0e0067;

        public static int err_caption_frames_limit = 0x7f0e0068;

        public static int err_decoder_no_output = 0x7f0e0069;

        public static int err_dev_bad_hardware_rev = 0x7f0e006a;

        public static int err_dev_bad_version_code = 0x7f0e006b;

        public static int err_dev_info_bad_json = 0x7f0e006c;

        public static int err_dev_info_empty = 0x7f0e006d;

        public static int err_dev_no_hardware_rev = 0x7f0e006e;

        public static int err_dev_no_product_model = 0x7f0e006f;

        public static int err_dev_no_version_code = 0x7f0e0070;

        public static int err_dev_no_version_name = 0x7f0e0071;

        public static int err_fw_check_http = 0x7f0e0072;

        public static int err_fw_download_http = 0x7f0e0073;

        public static int err_fw_exceeds_limit = 0x7f0e0074;

        public static int err_fw_length_mismatch = 0x7f0e0075;

        public static int err_fw_no_download_url = 0x7f0e0076;

        public static int err_fw_overwrite_failed = 0x7f0e0077;

        public static int err_fw_save_failed = 0x7f0e0078;

        public static int err_fw_sha_mismatch = 0x7f0e0079;

        public static int err_hwrev_mismatch = 0x7f0e007a;

        public static int err_jpeg_failed = 0x7f0e007b;

        public static int err_loop_needs_1_5 = 0x7f0e007c;

        public static int err_model_mismatch = 0x7f0e007d;

        public static int err_no_duration = 0x7f0e007e;

        public static int err_no_firmware = 0x7f0e007f;

        public static int err_no_frames = 0x7f0e0080;

        public static int err_no_frames_extracted = 0x7f0e0081;

        public static int err_no_video_track = 0x7f0e0082;

        public static int err_not_yuv420 = 0x7f0e0083;

        public static int err_ota_service_failed = 0x7f0e0084;

        public static int err_srv_bad_size = 0x7f0e0085;

        public static int err_srv_bad_version_code = 0x7f0e0086;

        public static int err_srv_no_package_id = 0x7f0e0087;

        public static int err_srv_no_rsa_sig = 0x7f0e0088;

        public static int err_srv_no_sha256 = 0x7f0e0089;

        public static int err_srv_sig_algo = 0x7f0e008a;

        public static int err_srv_target_type = 0x7f0e008b;

        public static int err_unsupported_model = 0x7f0e008c;

        public static int err_untrusted_host = 0x7f0e008d;

        public static int err_update_check_http = 0x7f0e008e;

        public static int err_update_service_failed = 0x7f0e008f;

        public static int err_value_empty = 0x7f0e0090;

        public static int err_yuv_stride = 0x7f0e0091;

        public static int firmware_update = 0x7f0e0092;

        public static int format_percent = 0x7f0e0093;

        public static int format_rssi = 0x7f0e0094;

        public static int frenix = 0x7f0e0095;

        public static int frenix_car_led_badge = 0x7f0e0096;

        public static int general = 0x7f0e0097;

        public static int gyro_calibration = 0x7f0e0098;

        public static int highlights = 0x7f0e0099;

        public static int image_preview_content_description = 0x7f0e009a;

        public static int install_rotation = 0x7f0e009b;

        public static int install_rotation_desc = 0x7f0e009c;

        public static int language = 0x7f0e009d;

        public static int language_chinese = 0x7f0e009e;

        public static int language_english = 0x7f0e009f;

        public static int language_follow_system = 0x7f0e00a0;

        public static int legal_licenses_body = 0x7f0e00a1;

        public static int legal_privacy_body = 0x7f0e00a2;

        public static int legal_terms_body = 0x7f0e00a3;

        public static int loc_service_off_msg = 0x7f0e00a4;

        public static int loc_service_off_title = 0x7f0e00a5;

        public static int loc_service_open = 0x7f0e00a6;

        public static int loop = 0x7f0e00a7;

        public static int loop_groups = 0x7f0e00a8;

        public static int loop_image_dwell = 0x7f0e00a9;

        public static int loop_image_dwell_hint = 0x7f0e00aa;

        public static int loop_image_dwell_unsupported = 0x7f0e00ab;

        public static int loop_image_dwell_value = 0x7f0e00ac;

        public static int m_acceleration = 0x7f0e00ad;

        public static int m_add = 0x7f0e00ae;

        public static int m_add_video = 0x7f0e00af;

        public static int m_all = 0x7f0e00b0;

        public static int m_all_5_loop_slots_full = 0x7f0e00b1;

        public static int m_all_calibration_cleared_defaults_restored = 0x7f0e00b2;

        public static int m_allow_app_install_unknown_apps = 0x7f0e00b3;

        public static int m_android_version_doesn_t_support = 0x7f0e00b4;

        public static int m_apk_download_complete = 0x7f0e00b5;

        public static int m_apk_downloaded_ready_install = 0x7f0e00b6;

        public static int m_app_update_download_failed = 0x7f0e00b7;

        public static int m_auto_check_found_new_device = 0x7f0e00b8;

        public static int m_auto_connect_failed_please_pick = 0x7f0e00b9;

        public static int m_background_color = 0x7f0e00ba;

        public static int m_big_easy_read_screen_shows = 0x7f0e00bb;

        public static int m_binding_sent_but_device_did = 0x7f0e00bc;

        public static int m_bluetooth = 0x7f0e00bd;

        public static int m_bluetooth_control_channel_ready = 0x7f0e00be;

        public static int m_brake = 0x7f0e00bf;

        public static int m_built = 0x7f0e00c0;

        public static int m_built_2 = 0x7f0e00c1;

        public static int m_built_animation_video_tap_show = 0x7f0e00c2;

        public static int m_built_media_can_t_be = 0x7f0e00c3;

        public static int m_calib_busy = 0x7f0e00c4;

        public static int m_calib_center_required = 0x7f0e00c5;

        public static int m_calib_collecting_forward = 0x7f0e00c6;

        public static int m_calib_failed_unknown = 0x7f0e00c7;

        public static int m_calib_forward_success = 0x7f0e00c8;

        public static int m_calib_keep_still_retry = 0x7f0e00c9;

        public static int m_calib_mount_changed = 0x7f0e00ca;

        public static int m_calib_no_motion = 0x7f0e00cb;

        public static int m_calib_not_straight = 0x7f0e00cc;

        public static int m_calib_preparing_forward = 0x7f0e00cd;

        public static int m_calib_save_failed = 0x7f0e00ce;

        public static int m_calib_sensor_warming = 0x7f0e00cf;

        public static int m_calib_stationary_sampling = 0x7f0e00d0;

        public static int m_calib_stationary_success = 0x7f0e00d1;

        public static int m_calib_success = 0x7f0e00d2;

        public static int m_calib_wait_device_result = 0x7f0e00d3;

        public static int m_calib_waiting_forward = 0x7f0e00d4;

        public static int m_calibrating_accelerate_straight_line_2 = 0x7f0e00d5;

        public static int m_calibration_finished_device_back_normal = 0x7f0e00d6;

        public static int m_cancelling_restoring_transfer_channel = 0x7f0e00d7;

        public static int m_centered_ball_should_return_middle = 0x7f0e00d8;

        public static int m_check_device_connection_try_again = 0x7f0e00d9;

        public static int m_check_firmware = 0x7f0e00da;

        public static int m_checking_firmware_updates = 0x7f0e00db;

        public static int m_checking_updates = 0x7f0e00dc;

        public static int m_clear_failed_make_sure_device = 0x7f0e00dd;

        public static int m_connect_device_first = 0x7f0e00de;

        public static int m_connect_device_read_media_library = 0x7f0e00df;

        public static int m_connected = 0x7f0e00e0;

        public static int m_connecting_device_transfer_channel = 0x7f0e00e1;

        public static int m_connection_dropped_early = 0x7f0e00e2;

        public static int m_connection_failed_close_try_again = 0x7f0e00e3;

        public static int m_continuous_upload_ended = 0x7f0e00e4;

        public static int m_could_not_read_motion_bindings = 0x7f0e00e5;

        public static int m_couldn_t_check_updates = 0x7f0e00e6;

        public static int m_couldn_t_confirm_device_running = 0x7f0e00e7;

        public static int m_couldn_t_decode_image = 0x7f0e00e8;

        public static int m_couldn_t_load_media = 0x7f0e00e9;

        public static int m_couldn_t_load_media_library = 0x7f0e00ea;

        public static int m_couldn_t_open_firmware_file = 0x7f0e00eb;

        public static int m_couldn_t_open_image_picker = 0x7f0e00ec;

        public static int m_couldn_t_open_video_picker = 0x7f0e00ed;

        public static int m_couldn_t_reach_ota_server = 0x7f0e00ee;

        public static int m_couldn_t_read_hotspot_session = 0x7f0e00ef;

        public static int m_couldn_t_restart_transfer_service = 0x7f0e00f0;

        public static int m_couldn_t_send_sequence = 0x7f0e00f1;

        public static int m_couldn_t_set_brightness = 0x7f0e00f2;

        public static int m_couldn_t_start_transfer_service = 0x7f0e00f3;

        public static int m_couldn_t_write_connect_command = 0x7f0e00f4;

        public static int m_couldn_t_write_password = 0x7f0e00f5;

        public static int m_couldn_t_write_ssid = 0x7f0e00f6;

        public static int m_couldn_t_write_update_command = 0x7f0e00f7;

        public static int m_current_version = 0x7f0e00f8;

        public static int m_custom_background_standby = 0x7f0e00f9;

        public static int m_custom_loop = 0x7f0e00fa;

        public static int m_custom_scrolling_subtitle = 0x7f0e00fb;

        public static int m_delete = 0x7f0e00fc;

        public static int m_delete_failed = 0x7f0e00fd;

        public static int m_delete_item = 0x7f0e00fe;

        public static int m_delete_loop_group = 0x7f0e00ff;

        public static int m_delete_selected = 0x7f0e0100;

        public static int m_deleting_loop_group_won_t = 0x7f0e0101;

        public static int m_device_calibration_mode_ball_shows = 0x7f0e0102;

        public static int m_device_capability_info_invalid_transfer = 0x7f0e0103;

        public static int m_device_confirmed_screen_off = 0x7f0e0104;

        public static int m_device_confirmed_wake = 0x7f0e0105;

        public static int m_device_connection_isn_t_ready = 0x7f0e0106;

        public static int m_device_didn_t_confirm_firmware = 0x7f0e0107;

        public static int m_device_didn_t_confirm_screen = 0x7f0e0108;

        public static int m_device_didn_t_confirm_wake = 0x7f0e0109;

        public static int m_device_finished_receiving_firmware = 0x7f0e010a;

        public static int m_device_firmware_update_available = 0x7f0e010b;

        public static int m_device_hotspot_session_failed_verification = 0x7f0e010c;

        public static int m_device_hotspot_session_info_invalid = 0x7f0e010d;

        public static int m_device_isn_t_connected_phone = 0x7f0e010e;

        public static int m_device_join_phone_hotspot_timeout = 0x7f0e010f;

        public static int m_device_joined_dedicated_transfer_channel = 0x7f0e0110;

        public static int m_device_joined_phone_hotspot = 0x7f0e0111;

        public static int m_device_joining_phone_hotspot = 0x7f0e0112;

        public static int m_device_ready = 0x7f0e0113;

        public static int m_device_receiving_firmware = 0x7f0e0114;

        public static int m_device_reconnected = 0x7f0e0115;

        public static int m_device_reconnected_but_product_or = 0x7f0e0116;

        public static int m_device_screen = 0x7f0e0117;

        public static int m_device_setup_timed_out = 0x7f0e0118;

        public static int m_device_transfer_address_confirmed = 0x7f0e0119;

        public static int m_device_transfer_authorized = 0x7f0e011a;

        public static int m_device_transfer_channel_ready = 0x7f0e011b;

        public static int m_device_transfer_connection_failed_make = 0x7f0e011c;

        public static int m_device_transfer_connection_lost = 0x7f0e011d;

        public static int m_device_transfer_interrupted_retrying = 0x7f0e011e;

        public static int m_disconnected = 0x7f0e011f;

        public static int m_display_mode = 0x7f0e0120;

        public static int m_download_now = 0x7f0e0121;

        public static int m_download_update = 0x7f0e0122;

        public static int m_downloading = 0x7f0e0123;

        public static int m_downloading_apk = 0x7f0e0124;

        public static int m_downloading_firmware = 0x7f0e0125;

        public static int m_downloading_firmware_0 = 0x7f0e0126;

        public static int m_drag = 0x7f0e0127;

        public static int m_drag_at_least_one_item = 0x7f0e0128;

        public static int m_drag_here = 0x7f0e0129;

        public static int m_enter_caption_text = 0x7f0e012a;

        public static int m_establishing_device_transfer_channel = 0x7f0e012b;

        public static int m_everything_at_glance = 0x7f0e012c;

        public static int m_exit_calibration = 0x7f0e012d;

        public static int m_failed_read_device_info = 0x7f0e012e;

        public static int m_firmware_delivered_device = 0x7f0e012f;

        public static int m_firmware_download_complete = 0x7f0e0130;

        public static int m_firmware_exceeds_12_mb = 0x7f0e0131;

        public static int m_firmware_file_empty = 0x7f0e0132;

        public static int m_firmware_sent_device = 0x7f0e0133;

        public static int m_firmware_version_reading = 0x7f0e0134;

        public static int m_flip_clock_weather = 0x7f0e0135;

        public static int m_floating_screen_clean_body_photograph = 0x7f0e0136;

        public static int m_font_size = 0x7f0e0137;

        public static int m_full_range_bluetooth_speaker = 0x7f0e0138;

        public static int m_generating_caption_animation = 0x7f0e0139;

        public static int m_hd_lyrics_cover = 0x7f0e013a;

        public static int m_image_saved_reached_limit = 0x7f0e013b;

        public static int m_image_saved_upload_another = 0x7f0e013c;

        public static int m_image_showing = 0x7f0e013d;

        public static int m_img = 0x7f0e013e;

        public static int m_installer_opened = 0x7f0e013f;

        public static int m_installer_opens_automatically_once_allow = 0x7f0e0140;

        public static int m_last_device_not_found_make = 0x7f0e0141;

        public static int m_left = 0x7f0e0142;

        public static int m_loading_media_library = 0x7f0e0143;

        public static int m_location = 0x7f0e0144;

        public static int m_loop_group_saved = 0x7f0e0145;

        public static int m_manual_firmware_has_no_server = 0x7f0e0146;

        public static int m_manual_firmware_update_disabled_release = 0x7f0e0147;

        public static int m_media_cache_cleared = 0x7f0e0148;

        public static int m_media_library_empty = 0x7f0e0149;

        public static int m_media_library_empty_upload_photo = 0x7f0e014a;

        public static int m_media_uploaded_device_sd_card = 0x7f0e014b;

        public static int m_motion_binding_failed_check_firmware = 0x7f0e014c;

        public static int m_motion_bindings_synced = 0x7f0e014d;

        public static int m_multi_select_delete_mode = 0x7f0e014e;

        public static int m_my_library = 0x7f0e014f;

        public static int m_my_photos = 0x7f0e0150;

        public static int m_my_photos_2 = 0x7f0e0151;

        public static int m_my_videos = 0x7f0e0152;

        public static int m_my_videos_2 = 0x7f0e0153;

        public static int m_n_nif_choose_remind_later = 0x7f0e0154;

        public static int m_nearby_devices = 0x7f0e0155;

        public static int m_need_at_least_3_videos = 0x7f0e0156;

        public static int m_network_error = 0x7f0e0157;

        public static int m_new = 0x7f0e0158;

        public static int m_no_built_loop_media = 0x7f0e0159;

        public static int m_no_confirmation_from_device_after = 0x7f0e015a;

        public static int m_no_confirmation_from_device_check = 0x7f0e015b;

        public static int m_no_device_found_make_sure = 0x7f0e015c;

        public static int m_no_matching_media = 0x7f0e015d;

        public static int m_no_media_yet = 0x7f0e015e;

        public static int m_no_photos_yet = 0x7f0e015f;

        public static int m_no_release_notes_provided = 0x7f0e0160;

        public static int m_no_response_from_device_check = 0x7f0e0161;

        public static int m_no_saved_loop_groups_yet = 0x7f0e0162;

        public static int m_no_videos_yet = 0x7f0e0163;

        public static int m_not_enough_space_device_delete = 0x7f0e0164;

        public static int m_not_enough_space_device_delete_2 = 0x7f0e0165;

        public static int m_nsize = 0x7f0e0166;

        public static int m_off = 0x7f0e0167;

        public static int m_old_firmware_doesn_t_report = 0x7f0e0168;

        public static int m_online_firmware_found = 0x7f0e0169;

        public static int m_online_version = 0x7f0e016a;

        public static int m_only_videos_can_be_played = 0x7f0e016b;

        public static int m_ota_server_isn_t_responding = 0x7f0e016c;

        public static int m_ota_service_isn_t_running = 0x7f0e016d;

        public static int m_palm_sized_light_enough_desk = 0x7f0e016e;

        public static int m_password_too_long = 0x7f0e016f;

        public static int m_personal_loop_media_refreshed = 0x7f0e0170;

        public static int m_personal_photo_limit_reached = 0x7f0e0171;

        public static int m_phone_hotspot_address_isn_t = 0x7f0e0172;

        public static int m_phone_hotspot_address_isn_t_2 = 0x7f0e0173;

        public static int m_phone_hotspot_credentials_missing = 0x7f0e0174;

        public static int m_phone_hotspot_fallback_device = 0x7f0e0175;

        public static int m_phone_network_not_ready_retry = 0x7f0e0176;

        public static int m_phone_transfer_address_isn_t = 0x7f0e0177;

        public static int m_phone_transfer_hotspot_ready = 0x7f0e0178;

        public static int m_phone_videos = 0x7f0e0179;

        public static int m_photo_ready_centrepiece = 0x7f0e017a;

        public static int m_pick_3_videos_play_sequence = 0x7f0e017b;

        public static int m_pick_at_most_3_videos = 0x7f0e017c;

        public static int m_pick_loop_media_first = 0x7f0e017d;

        public static int m_preparing_firmware_file = 0x7f0e017e;

        public static int m_preparing_transfer = 0x7f0e017f;

        public static int m_preparing_transfer_channel = 0x7f0e0180;

        public static int m_push_failed_please_try_again = 0x7f0e0181;

        public static int m_quick_connect_failed_scanning_instead = 0x7f0e0182;

        public static int m_re_latest_version = 0x7f0e0183;

        public static int m_reading_device_info = 0x7f0e0184;

        public static int m_reading_uploaded_media_from_device = 0x7f0e0185;

        public static int m_ready_upload_media = 0x7f0e0186;

        public static int m_remind_later = 0x7f0e0187;

        public static int m_required = 0x7f0e0188;

        public static int m_required_device_firmware_update = 0x7f0e0189;

        public static int m_required_update = 0x7f0e018a;

        public static int m_right = 0x7f0e018b;

        public static int m_save = 0x7f0e018c;

        public static int m_saved = 0x7f0e018d;

        public static int m_scanning = 0x7f0e018e;

        public static int m_screen = 0x7f0e018f;

        public static int m_scrolling_subtitle = 0x7f0e0190;

        public static int m_sd_card_media_tap_show = 0x7f0e0191;

        public static int m_search_media_id = 0x7f0e0192;

        public static int m_send_device = 0x7f0e0193;

        public static int m_send_photo = 0x7f0e0194;

        public static int m_sending_photo = 0x7f0e0195;

        public static int m_sending_subtitle = 0x7f0e0196;

        public static int m_sending_video = 0x7f0e0197;

        public static int m_showing_built_loop_media = 0x7f0e0198;

        public static int m_shows_hd_album_art_scrolling = 0x7f0e0199;

        public static int m_small_light_goes_anywhere = 0x7f0e019a;

        public static int m_speed = 0x7f0e019b;

        public static int m_ssid_too_long = 0x7f0e019c;

        public static int m_standby_background_text_video_all = 0x7f0e019d;

        public static int m_starting_apk_download = 0x7f0e019e;

        public static int m_starting_phone_transfer_hotspot = 0x7f0e019f;

        public static int m_stereo_bluetooth_playback_sounds_full = 0x7f0e01a0;

        public static int m_str = 0x7f0e01a1;

        public static int m_subtitle_text = 0x7f0e01a2;

        public static int m_switch_device = 0x7f0e01a3;

        public static int m_switch_failed = 0x7f0e01a4;

        public static int m_sync_failed = 0x7f0e01a5;

        public static int m_sync_once_connected = 0x7f0e01a6;

        public static int m_tap_item_below_show = 0x7f0e01a7;

        public static int m_text_color = 0x7f0e01a8;

        public static int m_text_effect = 0x7f0e01a9;

        public static int m_three_video_sequence_sent = 0x7f0e01aa;

        public static int m_timed_out_connecting_ota_server = 0x7f0e01ab;

        public static int m_timed_out_waiting_device_confirm = 0x7f0e01ac;

        public static int m_timed_out_waiting_image_transfer = 0x7f0e01ad;

        public static int m_timed_out_waiting_video_transfer = 0x7f0e01ae;

        public static int m_transcoding = 0x7f0e01af;

        public static int m_transfer = 0x7f0e01b0;

        public static int m_transfer_aborted_device_phone_channel = 0x7f0e01b1;

        public static int m_transfer_channel_isn_t_ready = 0x7f0e01b2;

        public static int m_transfer_channel_ready = 0x7f0e01b3;

        public static int m_transfer_complete = 0x7f0e01b4;

        public static int m_transfer_failed_please_try_again = 0x7f0e01b5;

        public static int m_transfer_failed_repeatedly_try_again = 0x7f0e01b6;

        public static int m_transfer_progress_please_wait = 0x7f0e01b7;

        public static int m_transfer_setup_failed = 0x7f0e01b8;

        public static int m_transferring_firmware_device = 0x7f0e01b9;

        public static int m_turn_bluetooth_first = 0x7f0e01ba;

        public static int m_turn_off_vpn_try_again = 0x7f0e01bb;

        public static int m_turns_into_flip_clock_standby = 0x7f0e01bc;

        public static int m_unknown_error = 0x7f0e01bd;

        public static int m_unknown_size = 0x7f0e01be;

        public static int m_update_available = 0x7f0e01bf;

        public static int m_update_complete_device_reconnected = 0x7f0e01c0;

        public static int m_update_now = 0x7f0e01c1;

        public static int m_updating_device_keep_powered = 0x7f0e01c2;

        public static int m_upload = 0x7f0e01c3;

        public static int m_upload_photo_or_video_device = 0x7f0e01c4;

        public static int m_upload_photo_or_video_device_2 = 0x7f0e01c5;

        public static int m_user_chose_update_later_firmware = 0x7f0e01c6;

        public static int m_user_chose_update_later_version = 0x7f0e01c7;

        public static int m_vid = 0x7f0e01c8;

        public static int m_video_saved_upload_another_nthe = 0x7f0e01c9;

        public static int m_video_showing = 0x7f0e01ca;

        public static int m_waiting_for_phone_network = 0x7f0e01cb;

        public static int media = 0x7f0e01cc;

        public static int media_cache = 0x7f0e01cd;

        public static int mf_1_s_deferred_ll_be = 0x7f0e01ce;

        public static int mf_1_s_failed_check_firmware = 0x7f0e01cf;

        public static int mf_1_s_items_selected_they = 0x7f0e01d0;

        public static int mf_1_s_ndrop = 0x7f0e01d1;

        public static int mf_1_s_permission_denied_can = 0x7f0e01d2;

        public static int mf_auto_check_failed_1_s = 0x7f0e01d3;

        public static int mf_auto_connecting_1_s = 0x7f0e01d4;

        public static int mf_bound_u300c_1_s_u300d = 0x7f0e01d5;

        public static int mf_brightness_1_s = 0x7f0e01d6;

        public static int mf_built_1_s = 0x7f0e01d7;

        public static int mf_cancel_sequence_selection_1_s = 0x7f0e01d8;

        public static int mf_check_failed_1_s = 0x7f0e01d9;

        public static int mf_check_failed_1_s_2 = 0x7f0e01da;

        public static int mf_check_failed_1_s_3 = 0x7f0e01db;

        public static int mf_cleared_u300c_1_s_u300d = 0x7f0e01dc;

        public static int mf_cleared_u300c_1_s_u300d_2 = 0x7f0e01dd;

        public static int mf_connect_1_s = 0x7f0e01de;

        public static int mf_connected_mtu_1_s = 0x7f0e01df;

        public static int mf_couldn_t_generate_caption_1 = 0x7f0e01e0;

        public static int mf_couldn_t_start_transfer_service = 0x7f0e01e1;

        public static int mf_delete_selected_1_s = 0x7f0e01e2;

        public static int mf_deleted_1_s = 0x7f0e01e3;

        public static int mf_deleted_1_s_items = 0x7f0e01e4;

        public static int mf_device_finishing_update_reconnecting_about = 0x7f0e01e5;

        public static int mf_device_firmware_newer_than_server = 0x7f0e01e6;

        public static int mf_device_join_phone_hotspot_failed = 0x7f0e01e7;

        public static int mf_device_setup_failed_1_s = 0x7f0e01e8;

        public static int mf_device_status_1_s = 0x7f0e01e9;

        public static int mf_download_failed_1_s = 0x7f0e01ea;

        public static int mf_downloading_1_s = 0x7f0e01eb;

        public static int mf_downloading_1_s_2_s = 0x7f0e01ec;

        public static int mf_downloading_firmware_1_s = 0x7f0e01ed;

        public static int mf_drag_media_into_u300c_1 = 0x7f0e01ee;

        public static int mf_firmware_1_s_update_2 = 0x7f0e01ef;

        public static int mf_firmware_up_date_1_s = 0x7f0e01f0;

        public static int mf_firmware_version_1_s = 0x7f0e01f1;

        public static int mf_firmware_version_1_s_2 = 0x7f0e01f2;

        public static int mf_group_1_s = 0x7f0e01f3;

        public static int mf_image_processing_failed_1_s = 0x7f0e01f4;

        public static int mf_invalid_firmware_file_1_s = 0x7f0e01f5;

        public static int mf_loading_1_s = 0x7f0e01f6;

        public static int mf_long_press_item_below_drag = 0x7f0e01f7;

        public static int mf_loop_group_1_s = 0x7f0e01f8;

        public static int mf_loop_slots_1_s_5 = 0x7f0e01f9;

        public static int mf_my_library_1_s_items = 0x7f0e01fa;

        public static int mf_no_1_s_yet = 0x7f0e01fb;

        public static int mf_phone_hotspot_start_error = 0x7f0e01fc;

        public static int mf_phone_hotspot_start_failed = 0x7f0e01fd;

        public static int mf_quick_connect_1_s = 0x7f0e01fe;

        public static int mf_reconnecting_device_attempt_1_s = 0x7f0e01ff;

        public static int mf_reminder_set_1_s_will = 0x7f0e0200;

        public static int mf_reminder_set_1_s_will_2 = 0x7f0e0201;

        public static int mf_retry_1_s_2_s = 0x7f0e0202;

        public static int mf_synced_1_s = 0x7f0e0203;

        public static int mf_transcoding_1_spx = 0x7f0e0204;

        public static int mf_transcoding_failed_1_s = 0x7f0e0205;

        public static int mf_transfer_connection_error_1_s = 0x7f0e0206;

        public static int mf_transfer_service_listening_1_s = 0x7f0e0207;

        public static int mf_update_available_1_s = 0x7f0e0208;

        public static int mf_update_available_1_s_2 = 0x7f0e0209;

        public static int mf_update_failed_1_s = 0x7f0e020a;

        public static int mf_update_failed_1_s_2 = 0x7f0e020b;

        public static int mf_updating_device_keep_powered_about = 0x7f0e020c;

        public static int mf_upload_1_s_device_sd = 0x7f0e020d;

        public static int mf_uploading_1_s_kb = 0x7f0e020e;

        public static int mf_version_1_s_2_s = 0x7f0e020f;

        public static int mf_will_delete_1_s_from = 0x7f0e0210;

        public static int motion = 0x7f0e0211;

        public static int motion_sens = 0x7f0e0212;

        public static int motion_sens_high = 0x7f0e0213;

        public static int motion_sens_highest = 0x7f0e0214;

        public static int motion_sens_hint_high = 0x7f0e0215;

        public static int motion_sens_hint_low = 0x7f0e0216;

        public static int motion_sens_hint_std = 0x7f0e0217;

        public static int motion_sens_low = 0x7f0e0218;

        public static int motion_sens_lowest = 0x7f0e0219;

        public static int motion_sens_std = 0x7f0e021a;

        public static int mq_effect_blink = 0x7f0e021b;

        public static int mq_effect_breathe = 0x7f0e021c;

        public static int mq_effect_none = 0x7f0e021d;

        public static int mq_effect_pulse = 0x7f0e021e;

        public static int mq_mode_per_char = 0x7f0e021f;

        public static int mq_mode_scroll = 0x7f0e0220;

        public static int no_device_connected = 0x7f0e0221;

        public static int not_connected = 0x7f0e0222;

        public static int not_connected_2 = 0x7f0e0223;

        public static int open_source_licenses = 0x7f0e0224;

        public static int p_img_downloading_fw = 0x7f0e0225;

        public static int p_img_failed = 0x7f0e0226;

        public static int p_img_fw_bad_length = 0x7f0e0227;

        public static int p_img_fw_bad_signature = 0x7f0e0228;

        public static int p_img_fw_channel_not_ready = 0x7f0e0229;

        public static int p_img_fw_downgrade_refused = 0x7f0e022a;

        public static int p_img_fw_failed = 0x7f0e022b;

        public static int p_img_fw_http_failed = 0x7f0e022c;

        public static int p_img_fw_model_mismatch = 0x7f0e022d;

        public static int p_img_fw_open_failed = 0x7f0e022e;

        public static int p_img_fw_received = 0x7f0e022f;

        public static int p_img_fw_verify_failed = 0x7f0e0230;

        public static int p_img_fw_write_failed = 0x7f0e0231;

        public static int p_img_idle = 0x7f0e0232;

        public static int p_img_no_space = 0x7f0e0233;

        public static int p_img_ok = 0x7f0e0234;

        public static int p_img_receiving = 0x7f0e0235;

        public static int p_img_receiving_video = 0x7f0e0236;

        public static int p_img_user_deleted = 0x7f0e0237;

        public static int p_unknown_status = 0x7f0e0238;

        public static int p_wifi_bad_params = 0x7f0e0239;

        public static int p_wifi_bad_password = 0x7f0e023a;

        public static int p_wifi_busy = 0x7f0e023b;

        public static int p_wifi_channel_closed = 0x7f0e023c;

        public static int p_wifi_channel_error = 0x7f0e023d;

        public static int p_wifi_channel_idle_timeout = 0x7f0e023e;

        public static int p_wifi_channel_ready = 0x7f0e023f;

        public static int p_wifi_connected = 0x7f0e0240;

        public static int p_wifi_connecting = 0x7f0e0241;

        public static int p_wifi_creds_saved = 0x7f0e0242;

        public static int p_wifi_failed = 0x7f0e0243;

        public static int p_wifi_idle = 0x7f0e0244;

        public static int p_wifi_not_found = 0x7f0e0245;

        public static int p_wifi_preparing = 0x7f0e0246;

        public static int p_wifi_timeout = 0x7f0e0247;

        public static int perm_cancel = 0x7f0e0248;

        public static int perm_continue = 0x7f0e0249;

        public static int perm_denied_msg = 0x7f0e024a;

        public static int perm_denied_title = 0x7f0e024b;

        public static int perm_go_settings = 0x7f0e024c;

        public static int perm_location_rationale_msg = 0x7f0e024d;

        public static int perm_location_rationale_title = 0x7f0e024e;

        public static int photos = 0x7f0e024f;

        public static int preparing = 0x7f0e0250;

        public static int preview = 0x7f0e0251;

        public static int preview_rotate = 0x7f0e0252;

        public static int privacy_policy = 0x7f0e0253;

        public static int product_info = 0x7f0e0254;

        public static int r_app_required_update = 0x7f0e0255;

        public static int r_app_update_available = 0x7f0e0256;

        public static int r_cannot_decode_image = 0x7f0e0257;

        public static int r_current_version = 0x7f0e0258;

        public static int r_defer_hint = 0x7f0e0259;

        public static int r_last_device = 0x7f0e025a;

        public static int r_unknown_device = 0x7f0e025b;

        public static int r_update_now = 0x7f0e025c;

        public static int r_update_to = 0x7f0e025d;

        public static int reboot = 0x7f0e025e;

        public static int reboot_busy = 0x7f0e025f;

        public static int reboot_confirm_msg = 0x7f0e0260;

        public static int reboot_confirm_title = 0x7f0e0261;

        public static int reboot_device = 0x7f0e0262;

        public static int reboot_device_desc = 0x7f0e0263;

        public static int reboot_need_connect = 0x7f0e0264;

        public static int reboot_sent = 0x7f0e0265;

        public static int reset = 0x7f0e0266;

        public static int rotate_90_right = 0x7f0e0267;

        public static int rotate_left = 0x7f0e0268;

        public static int rotate_right = 0x7f0e0269;

        public static int rotation_current = 0x7f0e026a;

        public static int rotation_hint_reupload = 0x7f0e026b;

        public static int rotation_reset = 0x7f0e026c;

        public static int rotation_saved = 0x7f0e026d;

        public static int s_0b6d736f = 0x7f0e026e;

        public static int s_13b11b68 = 0x7f0e026f;

        public static int s_1c173837 = 0x7f0e0270;

        public static int s_3460789f = 0x7f0e0271;

        public static int s_36c05a96 = 0x7f0e0272;

        public static int s_38afb063 = 0x7f0e0273;

        public static int s_3f91e9b8 = 0x7f0e0274;

        public static int s_44d42147 = 0x7f0e0275;

        public static int s_47489e1b = 0x7f0e0276;

        public static int s_4ff13370 = 0x7f0e0277;

        public static int s_715b937e = 0x7f0e0278;

        public static int s_87efdbd4 = 0x7f0e0279;

        public static int s_8b4d1751 = 0x7f0e027a;

        public static int s_8cf10864 = 0x7f0e027b;

        public static int s_b6f2fafb = 0x7f0e027c;

        public static int s_e3a66dd7 = 0x7f0e027d;

        public static int s_e53a036c = 0x7f0e027e;

        public static int s_e8f4ddad = 0x7f0e027f;

        public static int s_eb5f6f84 = 0x7f0e0280;

        public static int s_efee755d = 0x7f0e0281;

        public static int s_f1d4ff50 = 0x7f0e0282;

        public static int save_group = 0x7f0e0283;

        public static int screen_off = 0x7f0e0284;

        public static int select_a_device_to_connect = 0x7f0e0286;

        public static int select_device = 0x7f0e0287;

        public static int send = 0x7f0e0288;

        public static int set_heading = 0x7f0e0289;

        public static int settings = 0x7f0e028a;

        public static int smart_backlight = 0x7f0e028b;

        public static int smart_backlight_hint_off = 0x7f0e028c;

        public static int smart_backlight_hint_on = 0x7f0e028d;

        public static int speed_gate_hint_denied = 0x7f0e028e;

        public static int speed_gate_hint_foreground = 0x7f0e028f;

        public static int speed_gate_hint_gps_off = 0x7f0e0290;

        public static int speed_gate_hint_off = 0x7f0e0291;

        public static int speed_gate_hint_ready = 0x7f0e0292;

        public static int speed_gate_hint_running = 0x7f0e0293;

        public static int speed_no_limit = 0x7f0e0294;

        public static int speed_service_channel_desc = 0x7f0e0295;

        public static int speed_service_channel_name = 0x7f0e0296;

        public static int speed_service_running = 0x7f0e0297;

        public static int speed_service_title = 0x7f0e0298;

        public static int speed_service_waiting = 0x7f0e0299;

        public static int start_calibration = 0x7f0e029a;

        public static int start_time = 0x7f0e029b;

        public static int static_hold = 0x7f0e029c;

        public static int static_hold_blocks = 0x7f0e029d;

        public static int static_hold_cleared = 0x7f0e029e;

        public static int static_hold_failed = 0x7f0e029f;

        public static int static_hold_hint_disconnected = 0x7f0e02a0;

        public static int static_hold_hint_empty = 0x7f0e02a1;

        public static int static_hold_hint_on = 0x7f0e02a2;

        public static int static_hold_hint_ready = 0x7f0e02a3;

        public static int static_hold_hint_unsupported = 0x7f0e02a4;

        public static int static_hold_need_slot = 0x7f0e02a5;

        public static int static_hold_off_toast = 0x7f0e02a6;

        public static int static_hold_on_toast = 0x7f0e02a7;

        public static int static_hold_release_failed = 0x7f0e02a8;

        public static int static_hold_subtitle_off = 0x7f0e02a9;

        public static int static_hold_subtitle_on = 0x7f0e02aa;

        public static int status_ble_ready = 0x7f0e02ac;

        public static int status_link_failed = 0x7f0e02ad;

        public static int symbol_back = 0x7f0e02ae;

        public static int symbol_chevron = 0x7f0e02af;

        public static int symbol_dash = 0x7f0e02b0;

        public static int symbol_device_row = 0x7f0e02b1;

        public static int symbol_terminal_idle = 0x7f0e02b2;

        public static int sync_current = 0x7f0e02b3;

        public static int tag_device = 0x7f0e02b4;

        public static int tag_device_control = 0x7f0e02b5;

        public static int tag_now_showing = 0x7f0e02b6;

        public static int tag_personal_media = 0x7f0e02b7;

        public static int tag_preview = 0x7f0e02b8;

        public static int tag_select_device = 0x7f0e02b9;

        public static int tag_system_link = 0x7f0e02ba;

        public static int tag_transfer = 0x7f0e02bb;

        public static int terms_of_use = 0x7f0e02bc;

        public static int transferring = 0x7f0e02bd;

        public static int uses_the_gyroscope_to_detect_acceleratio = 0x7f0e02be;

        public static int value_100_percent = 0x7f0e02bf;

        public static int value_30_percent = 0x7f0e02c0;

        public static int value_360 = 0x7f0e02c1;

        public static int value_480 = 0x7f0e02c2;

        public static int value_720 = 0x7f0e02c3;

        public static int value_time_0600 = 0x7f0e02c4;

        public static int value_time_1900 = 0x7f0e02c5;

        public static int value_zero_degree = 0x7f0e02c6;

        public static int version = 0x7f0e02c7;

        public static int videos = 0x7f0e02c8;

        public static int wake = 0x7f0e02c9;

        public static int xfer_detail_bad_length = 0x7f0e02ca;

        public static int xfer_detail_http_connect = 0x7f0e02cb;

        public static int xfer_detail_net_read = 0x7f0e02cc;

        public static int xfer_detail_no_wifi = 0x7f0e02cd;

        public static int xfer_detail_sd_write = 0x7f0e02ce;

        public static int xfer_detail_store = 0x7f0e02cf;

        public static int xfer_detail_verify = 0x7f0e02d0;

        private string() {}
    }

    public static final class style {
        public static int Theme_BajiApp = 0x7f0f010a;

        public static int Theme_BajiApp_Dialog = 0x7f0f010b;

        private style() {}
    }

    public static final class styleable {
        public static int RaisedStatusCardView_cardCenterColor = 0;

        public static int RaisedStatusCardView_cardEndColor = 1;

        public static int RaisedStatusCardView_cardGlowColor = 2;

        public static int RaisedStatusCardView_cardHighlightColor = 3;

        public static int RaisedStatusCardView_cardStartColor = 4;

        public static int RaisedStatusCardView_cardStrokeColor = 5;

        public static int[] RaisedStatusCardView = {
                0x7f030047, 0x7f030048, 0x7f030049,
                0x7f03004a, 0x7f03004b, 0x7f03004c
        };

        private styleable() {}
    }

    public static final class xml {
        public static int app_update_paths = 0x7f110000;

        public static int locales_config = 0x7f110001;

        private xml() {}
    }
}
